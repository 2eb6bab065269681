/*
 * Runs on a worker thread to jump to a tapped highlight: it reports a bookmark navigation to the
 * analyzer, then moves the bitmap provider to that highlight.
 */
package com.evlalio.leamos.reader

import android.widget.AdapterView
import com.rennevio.gvreader.analytics.Analyzer
import com.rennevio.gvreader.entities.HighlightItem

class BookmarkGotoRunnable(
    private val listener: BookmarkItemClickListener,
    private val parent: AdapterView<*>,
    private val position: Int
) : Runnable {
    override fun run() {
        // Adapter items must be HighlightItem, or this cast throws.
        val selected = parent.adapter.getItem(position) as HighlightItem
        listener.fragment.analyzer.onGoto(
            selected.bookmarkFrom,
            Analyzer.NavigationMethod.BOOKMARK
        )
        listener.fragment.bitmapProvider.currentBookmark =
            selected.bookmarkFrom.default
    }
}
