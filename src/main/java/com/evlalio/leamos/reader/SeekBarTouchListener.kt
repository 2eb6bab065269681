/*
 * Tracks touches on the seek bar for the fragment. Pressing sets fromSeekTouch. Releasing clears
 * it, shows progress and starts a background thread that runs SeekGotoRunnable. Every event
 * returns false so the seek bar still handles the touch itself.
 */
package com.evlalio.leamos.reader

import android.view.MotionEvent
import android.view.View

internal class SeekBarTouchListener(val fragment: CustomGVReaderGUIFragment) : View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                fragment.fromSeekTouch = true
                false
            }
            MotionEvent.ACTION_UP -> {
                fragment.fromSeekTouch = false
                fragment.showProgress(true)
                Thread(SeekGotoRunnable(this)).start()
                false
            }
            else -> false
        }

        return false
    }
}
