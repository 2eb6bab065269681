/*
 * Handles a tap on a table-of-contents entry by showing progress, running TocItemClickRunnable
 * with the tapped view on a new thread and closing the TOC popup.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.widget.ExpandableListView

class TocChildClickListener(val fragment: CustomGVReaderGUIFragment) : ExpandableListView.OnChildClickListener {
    override fun onChildClick(
        parent: ExpandableListView?,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        fragment.showProgress(true)
        val runnable = TocItemClickRunnable(this, v)
        // The entry is handled off the UI thread, so the popup closes without waiting for it.
        Thread(runnable).start()
        val tocPopup = fragment.tocPopup
        tocPopup?.dismiss()
        // Returning false reports the click as unhandled to the list.
        return false
    }
}
