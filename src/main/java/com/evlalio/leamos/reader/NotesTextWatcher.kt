/*
 * Shows the accept button as active while a note is typed, and fades it when the text becomes
 * empty.
 */
package com.evlalio.leamos.reader

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

internal class NotesTextWatcher(val btnAccept: Button?) : TextWatcher {
    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        btnAccept?.alpha = 1f
    }

    override fun beforeTextChanged(
        charSequence: CharSequence,
        i: Int,
        i1: Int,
        i2: Int
    ) {
    }

    override fun afterTextChanged(editable: Editable) {
        // This runs after onTextChanged has set alpha to 1, so a field that is emptied ends at
        // 0.4.
        if (editable.length == 0) {
            btnAccept?.alpha = 0.4f
        }
    }
}
