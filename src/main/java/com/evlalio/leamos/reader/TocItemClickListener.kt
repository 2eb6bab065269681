/*
 * Handles a tap on a table-of-contents row by its position: it shows progress, runs a
 * TocItemClickRunnable on a new thread and dismisses the TOC popup.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.widget.AdapterView

class TocItemClickListener(
    val fragment: CustomGVReaderGUIFragment
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        fragment.showProgress(true)
        Thread(TocItemClickRunnable(this, position)).start()
        fragment.tocPopup?.dismiss()
    }
}
