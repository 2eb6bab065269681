/*
 * Opens the subscription screen from the reader, passing false and the reader subscription text
 * resource to NavigationUtils.showSubscription.
 */
package com.evlalio.leamos.reader

import android.app.Activity
import android.view.View
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.NavigationUtils

internal class SubscribeClickListener(
    val runnable: MainControlsRunnable,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // requireActivity throws if the fragment is detached.
        NavigationUtils.showSubscription(
            runnable.getFragment().requireActivity() as Activity,
            false,
            R.string.subscription_text_from_reader
        )
    }
}
