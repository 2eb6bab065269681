/*
 * Passes seek bar progress to the fragment's brightness; touch start and stop do nothing.
 */
package com.evlalio.leamos.reader

import android.widget.SeekBar

internal class BrightnessChangeListener(
   val runnable: InitToolsMenuRunnable) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Divides by 100 in float, so progress 50 sets brightness 0.5.
        runnable.fragment.setBrightness((progress/100f))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

}
