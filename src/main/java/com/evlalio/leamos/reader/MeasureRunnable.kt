/*
 * Reads the book's saved bottom margin, clamps it between the gvr_min_margin and gvr_max_margin
 * resources, and hands it through a shared Ref.IntRef to MarginRunnable on the UI thread.
 */
package com.evlalio.leamos.reader

import com.evlalio.leamos.R
import kotlin.jvm.internal.Ref

class MeasureRunnable(val fragment: CustomGVReaderGUIFragment) : Runnable {
    override fun run() {
        // Nothing is measured or applied until a bitmap provider is set.
        if (fragment.bitmapProvider != null) {
            val minMargin = fragment.resources.getInteger(R.integer.gvr_min_margin)
            val maxMargin = fragment.resources.getInteger(R.integer.gvr_max_margin)

            val margin = Ref.IntRef()
            margin.element = fragment.book.readingInfo.margins.bottom
            // With a minimum of 2 and a maximum of 10, a saved 0 becomes 2 and a saved 15 becomes
            // 10.
            if (margin.element <= minMargin) {
                margin.element = minMargin
            }
            if (margin.element >= maxMargin) {
                margin.element = maxMargin
            }
            val act = fragment.activity
            // A fragment without an activity has no UI thread to post to, so the margin is
            // dropped.
            if (act != null) {
                act.runOnUiThread(MarginRunnable(this, margin))
            }
        }
    }

}
