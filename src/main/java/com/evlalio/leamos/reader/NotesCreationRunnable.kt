/*
 * Posts a ShowKeyboardRunnable to the UI thread so the note field gets focus and the keyboard;
 * nothing happens when the fragment has no activity.
 */
package com.evlalio.leamos.reader

import android.widget.EditText

internal class NotesCreationRunnable(val fragment: CustomGVReaderGUIFragment,
                                            val textInput: EditText?) : Runnable {
    override fun run() {
        fragment.activity?.runOnUiThread(ShowKeyboardRunnable(this))

    }
}
