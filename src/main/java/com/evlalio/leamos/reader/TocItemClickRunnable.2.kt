package com.evlalio.leamos.reader

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.evlalio.leamos.reader.adapters.CustomReaderTOCAdapter
import com.rennevio.gvreader.analytics.Analyzer

internal class TocItemClickRunnable(
    private val listener: TocChildClickListener,
    private val v: View
) :
    Runnable {
    override fun run() {
        // The row must be a RelativeLayout whose first child is the title TextView, or these casts
        // throw.
        val layout = v as RelativeLayout
        val tv = layout.getChildAt(0) as TextView
        val adapter: CustomReaderTOCAdapter? = listener.fragment.adapter
        if (null != adapter) {
            // Resolve the clicked entry by its title
            val groupPosition = adapter.getItem(tv.text.toString())
            val item = adapter.getItem(groupPosition)
            if (null != item) {
                // This runs on a worker thread, and nothing happens if the adapter or the resolved
                // item is null.
                listener.fragment.analyzer.onGoto(item.bookmark, Analyzer.NavigationMethod.BOOKMARK)
                listener.fragment.bitmapProvider.setCurrentBookmark(item.bookmark.default)
            }
        }
    }

}
