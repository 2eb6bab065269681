/*
 * Shows the current subscription's state, plan title, start date and last authorization date.
 * Every label starts as "--". If Subscription.current is already set it fills them at once;
 * otherwise it registers on EventBus, asks SubscriptionsManager.info to load the data, and fills
 * the labels when SubscriptionsMetadataLoadedEvent arrives by reading Subscription.current again.
 * The registration is dropped in onDestroyView, and the other two subscription events are ignored.
 */
package com.evlalio.leamos.profile.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evlalio.leamos.R
import com.evlalio.leamos.events.events.SubscriptionLoadedEvent
import com.evlalio.leamos.events.events.SubscriptionRegisteredEvent
import com.evlalio.leamos.events.events.SubscriptionsMetadataLoadedEvent
import com.evlalio.leamos.events.interfaces.SubscriptionsListener
import com.evlalio.leamos.models.Subscription
import com.evlalio.leamos.utils.Network.SubscriptionsManager
import com.evlalio.leamos.utils.addFragment
import de.greenrobot.event.EventBus
import java.text.SimpleDateFormat
import java.util.Locale

class SubscriptionDataFragment: Fragment(), SubscriptionsListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subscription_data, container, false)
    }

    companion object {
        private val timeFormat: String = "dd' de 'MMMM' de 'yyyy"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.stateLbl).text = "--"
        requireView().findViewById<TextView>(R.id.sinceLbl).text = "--"
        requireView().findViewById<TextView>(R.id.subsMethodIcon).text = "--"
        requireView().findViewById<TextView>(R.id.lastPayLbl).text = "--"
        val subs = Subscription.current
        if (subs != null) {
            loadSubscriptionData(subs)
        }else {
            // Registering before the request lets a reply event posted by that request reach this
            // fragment.
            EventBus.getDefault().register(this)
            SubscriptionsManager.info(requireContext())
        }
        requireView().findViewById<ImageButton>(R.id.subsDataBackBtn).setOnClickListener {
            activity?.supportFragmentManager?.popBackStackImmediate()
        }
    }

    override fun onDestroyView() {
        // Only the path with no cached subscription registered, so the check keeps unregister to
        // that case.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroyView()
    }

    /**
     * "authorized" and "dangling" both read as active, with "dangling" adding a Spanish note that
     * it ends soon; every other status reads as inactive. The Spanish literals are used when no
     * context is attached.
     */
    private fun meaning(status: String): String {
        when (status) {
            "authorized" -> return "${context?.resources?.getString(R.string.tv_active) ?: "Activo"}"
            "dangling" -> return "${context?.resources?.getString(R.string.tv_active) ?: "Activo"} (termina pronto)"
            else -> return context?.resources?.getString(R.string.tv_inactive) ?: "Inactivo"
        }
    }

    /**
     * Both active statuses get the success color; any other status gets the error color.
     */
    private fun resourceColorIdFor(status: String): Int {
        when (status) {
            "authorized" -> return context?.resources?.getColor(R.color.success_color) ?: R.color.success_color
            "dangling" -> return context?.resources?.getColor(R.color.success_color) ?: R.color.success_color
            else -> return context?.resources?.getColor(R.color.error_color) ?: R.color.error_color
        }
    }

    /**
     * The date labels change only when their fields are non-null, so a missing date keeps "--",
     * and a missing plan shows "Unknown".
     */
    private fun loadSubscriptionData(subs: Subscription) {
        requireView().findViewById<TextView>(R.id.stateLbl).text = meaning(subs.status)
        requireView().findViewById<TextView>(R.id.stateLbl).setTextColor(resourceColorIdFor(subs.status))
        requireView().findViewById<TextView>(R.id.subsMethodIcon).text = subs.plan?.title ?: "Unknown"
        requireView().findViewById<Button>(R.id.cancelSubsBtn).setOnClickListener {
            requireActivity().addFragment(CancelSubscriptionFragment(), R.id.content_frame, true)
        }

        val formatter = SimpleDateFormat(timeFormat, Locale("es"))

        subs.created?.let {
            requireView().findViewById<TextView>(R.id.sinceLbl).text = formatter.format(it)
        }
        subs.authorized?.let {
            requireView().findViewById<TextView>(R.id.lastPayLbl).text = formatter.format(it)
        }
    }

    /**
     * Ignored; only the metadata event refreshes the labels.
     */
    override fun onEvent(event: SubscriptionLoadedEvent) {}
    /**
     * If Subscription.current is still null, nothing changes and the labels stay "--".
     */
    override fun onEvent(event: SubscriptionsMetadataLoadedEvent) {
        val subs = Subscription.current
        if (subs != null) {
            loadSubscriptionData(subs)
        }
    }
    override fun onEvent(event: SubscriptionRegisteredEvent) {}
}
