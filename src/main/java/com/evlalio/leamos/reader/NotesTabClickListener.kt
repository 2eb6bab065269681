/*
 * Switches the annotations panel to the notes tab and is the counterpart of
 * HighlightsTabClickListener with the roles swapped.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import androidx.constraintlayout.widget.ConstraintLayout

class NotesTabClickListener(
    private val notesBtn: LinearLayout,
    private val highlightBtn: LinearLayout,
    private val noNoteMessage: ConstraintLayout,
    private val notesList: ListView,
    private val noHighlightMessage: ConstraintLayout,
    private val highlightsList: ListView,
    private val fragment: CustomGVReaderGUIFragment,
    private val bookmarksList: View
): View.OnClickListener {
    override fun onClick(v: View?) {
        // The notes button is disabled and set to full opacity. The highlights button is
        // re-enabled and dimmed to half opacity.
        notesBtn.isEnabled = false
        highlightBtn.isEnabled = true
        notesBtn.alpha = 1f
        highlightBtn.alpha = 0.5f
        // An empty notes collection shows the no-notes message and sets the list to GONE, which
        // takes it out of the layout.
        if(fragment.notes.size == 0) {
            noNoteMessage.visibility = View.VISIBLE
            notesList.visibility = View.GONE
        } else {
            noNoteMessage.visibility = View.GONE
            notesList.visibility = View.VISIBLE
        }
        // The highlights views use INVISIBLE, so they keep their layout space while hidden.
        noHighlightMessage.visibility = View.INVISIBLE
        highlightsList.visibility = View.INVISIBLE
    }
}
