/*
 * Selects the middle margin by applying 50 on every side. The 10 button is made fully opaque and
 * the other two are dimmed to alpha 127.
 */
package com.evlalio.leamos.reader

import android.graphics.Rect
import android.view.View
import android.widget.ImageButton
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.SessionManager

internal class Margin10ClickListener(val runnable: InitToolsMenuRunnable) :
    View.OnClickListener {
    override fun onClick(view: View) {
        runnable.fragment.setMargins(Rect(50, 50, 50, 50))
        runnable.fragment.requireView().findViewById<ImageButton>(R.id.margin0Btn)
            .setImageAlpha(127)
        runnable.fragment.requireView().findViewById<ImageButton>(R.id.margin10Btn)
            .setImageAlpha(255)
        runnable.fragment.requireView().findViewById<ImageButton>(R.id.margin20Btn)
            .setImageAlpha(127)

        // Saves the level 10 rather than the 50 passed to setMargins, so readingMargins holds the
        // button level, not the applied size.
        SessionManager.shared.readingMargins = 10
    }
}
