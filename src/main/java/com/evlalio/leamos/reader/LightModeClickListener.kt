/*
 * Switches the reader to light mode by setting a yellow highlight color, passing it to the
 * renderer and redrawing pages, then applying light styling and turning night mode off.
 */
package com.evlalio.leamos.reader

import android.view.View
import com.evlalio.leamos.R

internal class LightModeClickListener(val runnable: InitToolsMenuRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        runnable.fragment.highlightColor = runnable.fragment.getResources()
            .getColor(R.color.yellow)
        runnable.fragment.render.updateHighlightColor(
            runnable.fragment.highlightColor
        )
        runnable.fragment.readerView.updatePages()
        runnable.fragment.makeLightMode()
        runnable.fragment.setNightMode(false)
    }
}
