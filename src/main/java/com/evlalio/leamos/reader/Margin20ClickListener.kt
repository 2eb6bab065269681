/*
 * Selects the widest margin by applying 100 on every side. The 20 button is shown at alpha 255 and
 * the 0 and 10 buttons are dimmed to 127.
 */
package com.evlalio.leamos.reader

import android.graphics.Rect
import android.view.View
import android.widget.ImageButton
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.SessionManager

internal class Margin20ClickListener(val runnable: InitToolsMenuRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        runnable.fragment.setMargins(Rect(100, 100, 100, 100))
        runnable.fragment.requireView().findViewById<ImageButton>(R.id.margin0Btn)
            .setImageAlpha(127)
        runnable.fragment.requireView().findViewById<ImageButton>(R.id.margin10Btn)
            .setImageAlpha(127)
        runnable.fragment.requireView().findViewById<ImageButton>(R.id.margin20Btn)
            .setImageAlpha(255)


        // The stored value is the level 20, while the margin actually applied is 100.
        SessionManager.shared.readingMargins = 20
    }
}
