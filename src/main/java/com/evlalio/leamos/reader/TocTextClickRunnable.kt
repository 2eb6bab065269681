/*
 * Navigates to the TOC entry whose title matches the tapped TextView's text. It goes from title to
 * position to item through the fragment's adapter, then reports and applies the bookmark the same
 * way TocItemClickRunnable does.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.widget.TextView
import com.rennevio.gvreader.analytics.Analyzer

class TocTextClickRunnable(private val listener: TocExpandableListAdapter, private val v: View) :
    Runnable {
    override fun run() {
        val msg = v as TextView
        val adapter = listener.fragment.adapter
        adapter?.let {
            val newPos = adapter.getItem(adapter.getItem(msg.text.toString()))
            newPos?.let {
                listener.fragment.analyzer.onGoto(
                    newPos.bookmark,
                    Analyzer.NavigationMethod.BOOKMARK
                )
                listener.fragment.bitmapProvider.currentBookmark = newPos.bookmark.default
            }
        }
    }
}
