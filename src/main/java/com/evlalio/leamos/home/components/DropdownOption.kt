/*
 * Describes a menu entry as an icon, a label and a fallback image, all resource ids, and builds
 * the fixed option list. getOptions returns the finished-label entry, then the saved-label entry,
 * then the notes-and-highlights entry, with an optional extra entry placed first.
 */
package com.evlalio.leamos.home.components

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.evlalio.leamos.R

class DropdownOption(@DrawableRes val iconId: Int, @StringRes val textId: Int, @DrawableRes val fallbackImageId: Int) {
    companion object {
        fun getOptions(include: DropdownOption? = null) : List<DropdownOption> {
            val finished = DropdownOption(R.drawable.ic_favs, R.string.library_saved_btn, R.drawable.ic_no_favs)
            val favourites = DropdownOption(R.drawable.ic_finished, R.string.library_finished_btn,R.drawable.ic_no_finished)
            val notesHighlights = DropdownOption(R.drawable.ic_notes_highlights, R.string.library_notes_btn,R.drawable.ic_no_notes_highlights)
            // For example, getOptions(x) returns four entries with x at index 0, while
            // getOptions() returns three.
            val options = if(include != null) {
                listOf(include, favourites, finished, notesHighlights)
            } else {
                listOf(favourites, finished, notesHighlights)
            }
            return options
        }
    }
}
