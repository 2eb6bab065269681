/*
 * Switches the annotations panel to the highlights tab and mirrors NotesTabClickListener with the
 * roles swapped.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import androidx.constraintlayout.widget.ConstraintLayout

class HighlightsTabClickListener(
    private val notesBtn: LinearLayout,
    private val highlightBtn: LinearLayout,
    private val noHighlightMessage: ConstraintLayout,
    private val highlightsList: ListView,
    private val noNoteMessage: ConstraintLayout,
    private val notesList: ListView,
    private val fragment: CustomGVReaderGUIFragment,
    private val bookmarksList: View
): View.OnClickListener {
    override fun onClick(v: View?) {
        // The highlights button is disabled and set to full opacity. The notes button is
        // re-enabled and dimmed to half opacity.
        notesBtn.isEnabled = true
        highlightBtn.isEnabled = false
        highlightBtn.alpha = 1f
        notesBtn.alpha = 0.5f
        // With no highlights, the empty message is shown and the list is set to GONE, which takes
        // it out of the layout.
        if(fragment.highlights.size == 0) {
            noHighlightMessage.visibility = View.VISIBLE
            highlightsList.visibility = View.GONE
        } else {
            noHighlightMessage.visibility = View.GONE
            highlightsList.visibility = View.VISIBLE
        }
        // The notes views use INVISIBLE rather than GONE, so they keep their layout space while
        // hidden.
        noNoteMessage.visibility = View.INVISIBLE
        notesList.visibility = View.INVISIBLE
    }
}
