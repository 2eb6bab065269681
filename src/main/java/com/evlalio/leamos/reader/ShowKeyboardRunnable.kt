/*
 * Focuses the note field of its NotesCreationRunnable and requests the soft keyboard for it with
 * SHOW_IMPLICIT; when there is no activity, no keyboard request is made.
 */
package com.evlalio.leamos.reader

import android.content.Context
import android.view.inputmethod.InputMethodManager

internal class ShowKeyboardRunnable(private val runnable: NotesCreationRunnable) : Runnable {
    override fun run() {
        val text = runnable.textInput
        text?.requestFocus()
        val keyboard = runnable.fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        keyboard?.showSoftInput(runnable.textInput, InputMethodManager.SHOW_IMPLICIT)
    }
}
