package com.evlalio.leamos.reader

import android.widget.SeekBar
import com.evlalio.leamos.R

class PageSeekBarRunnable(val fragment: CustomGVReaderGUIFragment) : Runnable {
    override fun run() {
        // Nothing to update once the fragment has released its renderer or lost its view.
        val pages = fragment.render?.pageNumbersForScreen ?: return
        // The count of the layout shown, which a font size or margin change alters.
        val pagesCount = fragment.render?.pagesCount ?: return
        val seekbar = fragment.view?.findViewById<SeekBar>(R.id.seekbar) ?: return
        // The update is queued to run on the UI thread with these pages.
        seekbar.post(PageSeekBarUpdateRunnable(this, pages, pagesCount))
    }

}
