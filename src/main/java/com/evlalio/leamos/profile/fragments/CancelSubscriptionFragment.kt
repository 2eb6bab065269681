package com.evlalio.leamos.profile.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * The subscription is a Google Play subscription, which is cancelled in Play's own subscription
 * screen: this opens it and leaves.
 */
class CancelSubscriptionFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions")
            .buildUpon()
            .appendQueryParameter("sku", SKU)
            .appendQueryParameter("package", requireContext().packageName)
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        }
        requireActivity().supportFragmentManager.popBackStack()
    }

    companion object {
        private const val SKU = "leamos_1_ar"
    }
}
