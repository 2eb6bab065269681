package com.evlalio.leamos.reader

import android.widget.SeekBar
import com.evlalio.leamos.R

class PageSeekBarRunnable(val fragment: CustomGVReaderGUIFragment) : Runnable {
    override fun run() {
        val pages = fragment.render.pageNumbersForScreen
        val seekbar = fragment.view!!.findViewById<SeekBar>(R.id.seekbar)
        // The update is queued to run on the UI thread with these pages.
        seekbar.post(PageSeekBarUpdateRunnable(this, pages))
    }

}
