/*
 * Selects zero reading margins by applying an empty margin rect to the fragment. The 0 button is
 * shown at full alpha and the 10 and 20 buttons are dimmed to half. The level 0 is then stored in
 * the session so the choice is kept.
 */
package com.evlalio.leamos.reader

import android.graphics.Rect
import android.view.View
import android.widget.ImageButton
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.SessionManager

internal class Margin0ClickListener(
    val runnable: InitToolsMenuRunnable
) : View.OnClickListener {
    override fun onClick(view: View) {
        runnable.fragment.setMargins(Rect(0, 0, 0, 0))
        runnable.fragment.requireView().findViewById<ImageButton>(R.id.margin0Btn)
            .setImageAlpha(255)
        runnable.fragment.requireView().findViewById<ImageButton>(R.id.margin10Btn)
            .setImageAlpha(127)
        runnable.fragment.requireView().findViewById<ImageButton>(R.id.margin20Btn)
            .setImageAlpha(127)

        SessionManager.shared.readingMargins = 0
    }
}
