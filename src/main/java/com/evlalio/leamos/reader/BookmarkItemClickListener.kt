/*
 * Handles a tap in the bookmarks list: it shows progress, starts a BookmarkGotoRunnable on a new
 * thread and dismisses the notes popup without waiting for the jump.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.widget.AdapterView

class BookmarkItemClickListener(
    val fragment: CustomGVReaderGUIFragment,
    private val bookmarksList: View
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        fragment.showProgress(true)
        Thread(
            BookmarkGotoRunnable(this, parent, position)
        ).start()
        fragment.notesPopup?.dismiss()
    }
}
