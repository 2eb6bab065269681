/*
 * Sets up the reading tools menu from the book's saved reading settings. It then gives every
 * control a listener that holds this runnable, and those listeners reach the fragment through its
 * internal fragment field. It must run after the fragment's view exists, because requireView
 * throws otherwise. Books whose format is not font-scalable get their font-size and margin buttons
 * disabled, but those buttons still get their listeners.
 */
package com.evlalio.leamos.reader

import android.widget.ImageButton
import android.widget.SeekBar
import com.evlalio.leamos.R

class InitToolsMenuRunnable(internal val fragment: CustomGVReaderGUIFragment): Runnable {
    override fun run() {
        val view = fragment.requireView()
        val brightnessBar = view.findViewById<SeekBar>(R.id.brightnessBar)
        brightnessBar.max = 100
        // The value is scaled by 100 onto the 0–100 bar. For example, 0.37 gives 37, and because
        // toInt truncates, 0.379 also gives 37.
        val brightnessInt = (fragment.book.readingInfo.brightness * 100).toInt()
        brightnessBar.progress = brightnessInt
        if(fragment.book.format.isFontScalable) {
            val marginBottom = fragment.book.readingInfo.margins.bottom
            // The two margin buttons that don't match the saved bottom margin are dimmed to alpha
            // 127. Below 10 leaves margin0Btn undimmed, 20 or more leaves margin20Btn undimmed,
            // and 10 through 19 leaves margin10Btn undimmed.
            if(marginBottom < 10) {
                view.findViewById<ImageButton>(R.id.margin10Btn).imageAlpha = 127
                view.findViewById<ImageButton>(R.id.margin20Btn).imageAlpha = 127
            } else if (marginBottom >= 20) {
                view.findViewById<ImageButton>(R.id.margin0Btn).imageAlpha = 127
                view.findViewById<ImageButton>(R.id.margin10Btn).imageAlpha = 127
            } else {
                view.findViewById<ImageButton>(R.id.margin0Btn).imageAlpha = 127
                view.findViewById<ImageButton>(R.id.margin20Btn).imageAlpha = 127
            }
            // Night or light mode is applied only for font-scalable books.
            if(fragment.book.readingInfo.isNightMode)
                fragment.makeNightMode()
            else
                fragment.makeLightMode()
        } else {
            view.findViewById<ImageButton>(R.id.minusFontSizeBtn).isEnabled = false
            view.findViewById<ImageButton>(R.id.plusFontSizeBtn).isEnabled = false
            view.findViewById<ImageButton>(R.id.margin0Btn).isEnabled = false
            view.findViewById<ImageButton>(R.id.margin10Btn).isEnabled = false
            view.findViewById<ImageButton>(R.id.margin20Btn).isEnabled = false
        }
        view.findViewById<ImageButton>(R.id.minusFontSizeBtn).setOnClickListener(MinusFontSizeClickListener(this))
        view.findViewById<ImageButton>(R.id.plusFontSizeBtn).setOnClickListener(PlusFontSizeClickListener(this))
        view.findViewById<ImageButton>(R.id.margin0Btn).setOnClickListener(Margin0ClickListener(this))
        view.findViewById<ImageButton>(R.id.margin10Btn).setOnClickListener(Margin10ClickListener(this))
        view.findViewById<ImageButton>(R.id.margin20Btn).setOnClickListener(Margin20ClickListener(this))
        view.findViewById<SeekBar>(R.id.brightnessBar).setOnSeekBarChangeListener(BrightnessChangeListener(this))
        view.findViewById<ImageButton>(R.id.lightModeBtn).setOnClickListener(LightModeClickListener(this))
        view.findViewById<ImageButton>(R.id.nightModeBtn).setOnClickListener(NightModeClickListener(this))
    }

}
