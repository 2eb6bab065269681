package com.evlalio.leamos.reader

import com.rennevio.gvreader.analytics.Analyzer

class TocItemClickRunnable(private val listener: TocItemClickListener, private val position: Int) :
    Runnable {
    /**
     * Navigates by list position; a null adapter or item skips navigation.
     */
    override fun run() {
        val adapter = listener.fragment.adapter
        adapter?.let {
            val newPos = it.getItem(position)
            newPos?.let {
                listener.fragment.analyzer.onGoto(it.bookmark, Analyzer.NavigationMethod.BOOKMARK)
                listener.fragment.bitmapProvider.currentBookmark = it.bookmark.default
            }
        }
    }
}
