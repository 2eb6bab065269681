/*
 * Swaps the main control bar for the tools bar. It hides mainControls and shows toolsControls,
 * then plays bottom_out on the first and bottom_in on the second.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.evlalio.leamos.R

internal class ToolsButtonClickListener(
    val runnable: MainControlsRunnable,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The activity serves as the context for loading the animations; if the fragment has no
        // activity, nothing changes at all.
        runnable.getFragment().activity?.apply {
            runnable.getFragment().requireView()
                .findViewById<ConstraintLayout>(R.id.mainControls).visibility = View.GONE
            runnable.getFragment().requireView()
                .findViewById<ConstraintLayout>(R.id.toolsControls).visibility = View.VISIBLE

            runnable.getFragment().requireView()
                .findViewById<ConstraintLayout>(R.id.mainControls)
                .startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_out))
            runnable.getFragment().requireView()
                .findViewById<ConstraintLayout>(R.id.toolsControls)
                .startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_in))
        }
    }
}
