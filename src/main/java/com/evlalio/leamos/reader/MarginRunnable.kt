/*
 * Applies the clamped margin from MeasureRunnable to the fragment, scaled by five on every side.
 */
package com.evlalio.leamos.reader

import android.graphics.Rect
import kotlin.jvm.internal.Ref

class MarginRunnable(
    private val runnable: MeasureRunnable, private val size: Ref.IntRef
) : Runnable {
    override fun run() {
        // A shared value of 4, for example, becomes Rect(20, 20, 20, 20).
        runnable.fragment.setMargins(
            Rect(
                size.element * 5,
                size.element * 5,
                size.element * 5,
                size.element * 5
            )
        )
    }

}
