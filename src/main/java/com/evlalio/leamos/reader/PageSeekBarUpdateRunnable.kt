/*
 * Runs on the seek bar's thread after PageSeekBarRunnable posts it, writing the seek bar range and
 * position, the visible page or page pair, and a reading percentage into the fragment's labels.
 */
package com.evlalio.leamos.reader

import android.widget.SeekBar
import android.widget.TextView
import com.evlalio.leamos.R

class PageSeekBarUpdateRunnable(
    private val runnable: PageSeekBarRunnable,
    private val pages: IntArray,
    private val pagesCount: Int
) : Runnable {
    override fun run() {
        // Leaves the bar alone while fromSeekTouch is set, and stops if the view is gone.
        if (runnable.fragment.view == null || runnable.fragment.fromSeekTouch) return
        // pages holds zero-based left and right indexes and needs at least two entries.
        val leftPage = pages[0]
        val rightPage = pages[1]

        //When one page is on the screen,
        //both numbers are the same
        val pageNumber: String = if (leftPage == rightPage) {
            (leftPage + 1).toString()
        } else {
            (leftPage + 1).toString() + "-" + (rightPage + 1).toString()
        }
        val seekBar = runnable.fragment.view!!.findViewById<SeekBar>(R.id.seekbar)
        // Progress is zero-based, so it runs from 0 to pagesCount - 1 while the label shows the
        // count itself.
        seekBar.max = pagesCount - 1
        runnable.fragment.view!!.findViewById<TextView>(R.id.seekbarLbl).text = pagesCount.toString()

        // A spread of pages 4 and 5 gives the integer midpoint 4.
        seekBar.progress = if (rightPage == leftPage) leftPage else (rightPage + leftPage) / 2
        // Uses getPageCount(); left page 9 of 40 gives 10 * 100 / 40 = 25.
        val procent = (leftPage + 1) * 100 / runnable.fragment.getPageCount()

        val pageNumberLbl = runnable.fragment.view!!.findViewById<TextView>(R.id.seekbarPageNumberLbl)
        // Left page 9 with right page 10 at 25% reads "Pág. 10-11 (25%)".
        pageNumberLbl.text = String.format("Pág. %s (%d%%)", pageNumber, procent)

        val readersPageNumberLbl = runnable.fragment.view!!.findViewById<TextView>(R.id.readersPageNumberLbl)
        readersPageNumberLbl.text =
            String.format("%s de %d (%d%%)", pageNumber, runnable.fragment.getPageCount(), procent)
    }

}
