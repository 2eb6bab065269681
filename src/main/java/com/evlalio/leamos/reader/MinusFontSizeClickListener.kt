/*
 * Lowers the book's font size by one step of 10, never going below 10.
 */
package com.evlalio.leamos.reader

import android.view.View

internal class MinusFontSizeClickListener(
        val runnable: InitToolsMenuRunnable): View.OnClickListener {

    private val MIN_FONT_LEVEL = 10

    override fun onClick(view: View?) {
        // The float size is truncated first, so 15.5 becomes 15; minus 10 gives 5, which is then
        // clamped to 10.
        var fsize = runnable.fragment.book.readingInfo.fontSize.toInt() - 10
        if (fsize < MIN_FONT_LEVEL) {
            fsize = MIN_FONT_LEVEL
        }

        runnable.fragment.setFontSize(fsize.toFloat())
    }
}
