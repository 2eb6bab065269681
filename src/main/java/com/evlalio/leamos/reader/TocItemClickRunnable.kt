/*
 * Both paths end the same way: an onGoto report with BOOKMARK as the method, then the bitmap
 * provider set to the entry bookmark's default. The constructor used fixes the path, because each
 * constructor leaves the other path's fields null.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.evlalio.leamos.reader.adapters.CustomReaderTOCAdapter
import com.rennevio.gvreader.analytics.Analyzer

/**
 * Goes to a table-of-contents entry: by list position for TocItemClickListener, or by the title in
 * the tapped row for TocChildClickListener.
 */
class TocItemClickRunnable private constructor(
    private val listener: TocItemClickListener?,
    private val position: Int,
    private val childListener: TocChildClickListener?,
    private val v: View?
) : Runnable {

    constructor(listener: TocItemClickListener, position: Int) : this(listener, position, null, null)

    internal constructor(listener: TocChildClickListener, v: View) : this(null, 0, listener, v)

    override fun run() {
        // A non-null childListener selects the title path. v is always set alongside it, so the !!
        // holds there.
        if (childListener != null) runForChild(childListener, v!!) else runForPosition(listener!!)
    }

    private fun runForPosition(listener: TocItemClickListener) {
        val adapter = listener.fragment.adapter
        adapter?.let {
            // If the adapter is null or there is no item at this position, the run does nothing.
            val newPos = it.getItem(position)
            newPos?.let {
                listener.fragment.analyzer.onGoto(it.bookmark, Analyzer.NavigationMethod.BOOKMARK)
                listener.fragment.bitmapProvider.currentBookmark = it.bookmark.default
            }
        }
    }

    private fun runForChild(listener: TocChildClickListener, v: View) {
        val layout = v as RelativeLayout
        // The row must be a RelativeLayout whose first child is the title TextView, or these casts
        // throw.
        val tv = layout.getChildAt(0) as TextView
        val adapter: CustomReaderTOCAdapter? = listener.fragment.adapter
        if (null != adapter) {
            // Resolve the clicked entry by its title
            val groupPosition = adapter.getItem(tv.text.toString())
            // The title lookup gives a group position, which is then read back as an item. If
            // there is no item, navigation is skipped.
            val item = adapter.getItem(groupPosition)
            if (null != item) {
                listener.fragment.analyzer.onGoto(item.bookmark, Analyzer.NavigationMethod.BOOKMARK)
                listener.fragment.bitmapProvider.setCurrentBookmark(item.bookmark.default)
            }
        }
    }

}
