/*
 * Runs on the worker thread started when a seek bar touch is released. It turns the bar's progress
 * into a page location and builds a bookmark from it. It reports a slider navigation to the
 * analyzer, then moves the bitmap provider to that location.
 */
package com.evlalio.leamos.reader

import android.widget.SeekBar
import com.evlalio.leamos.R
import com.rennevio.gvreader.BitmapProvider
import com.rennevio.gvreader.analytics.Analyzer
import com.rennevio.gvreader.entities.Bookmark
import com.rennevio.gvreader.rmsdk.RMSDKRenderer

internal class SeekGotoRunnable(private val listener: SeekBarTouchListener) : Runnable {
    override fun run() {
        val render: RMSDKRenderer = listener.fragment.render
        // Stops without doing anything if the fragment has no view.
        val seekBar: SeekBar = listener.fragment.view?.findViewById(R.id.seekbar) ?: return
        val location = render.getLocationFromPage(seekBar.progress)
        val bookmark = Bookmark(location, listener.fragment.render.cfiBookmark(location))
        listener.fragment.analyzer.onGoto(bookmark, Analyzer.NavigationMethod.SLIDER)
        val bitmaprovider: BitmapProvider = listener.fragment.bitmapProvider

        bitmaprovider.setCurrentBookmark(location)

    }
}
