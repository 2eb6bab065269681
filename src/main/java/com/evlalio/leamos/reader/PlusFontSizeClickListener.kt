/*
 * Raises the book's font size by one step of 10, capped at 70.
 */
package com.evlalio.leamos.reader

import android.view.View

internal class PlusFontSizeClickListener(
   val runnable: InitToolsMenuRunnable): View.OnClickListener {

    private val MAX_FONT_LEVEL = 70

    override fun onClick(view: View?) {
        // The float size is truncated first; 65 plus 10 gives 75, which is clamped to 70.
        var fsize = runnable.fragment.book.readingInfo.fontSize.toInt() + 10
        if (fsize > MAX_FONT_LEVEL) {
            fsize = MAX_FONT_LEVEL
        }

        runnable.fragment.setFontSize(fsize.toFloat())
    }
}
