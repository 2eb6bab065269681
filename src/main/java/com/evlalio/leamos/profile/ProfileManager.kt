package com.evlalio.leamos.profile

import androidx.fragment.app.FragmentActivity
import com.evlalio.leamos.R
import com.evlalio.leamos.login.RecoverActivity
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.Subscription
import com.evlalio.leamos.models.SubscriptionMetadata
import com.evlalio.leamos.models.User
import com.evlalio.leamos.profile.fragments.SubscriptionDataFragment
import com.evlalio.leamos.profile.kids.KidsProfile
import com.evlalio.leamos.profile.kids.KidsUtils
import com.evlalio.leamos.profile.kids.ServiceKids
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.SessionManager
import com.evlalio.leamos.utils.addFragment
import com.evlalio.leamos.views.CustomAlertDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The profile's delegate for the home screens: reads the session and carries out the account
 * actions. A logged-in account's kids mode is also set on the server (/v1/kids).
 */
class ProfileManager(private val activity: FragmentActivity) : ProfileDelegate {

    override fun isLogged(): Boolean = User.isLoggedIn()

    override fun inKidsMode(): Boolean = SessionManager.shared.isKidsMode

    override fun isSubscribed(): Boolean = SessionManager.shared.subscripted

    override fun enableKidsMode(onDone: () -> Unit) {
        setKids(true) { if (SessionManager.shared.isKidsMode) onDone() }
    }

    override fun disableKidsMode(onDone: () -> Unit) {
        setKids(false) { if (!SessionManager.shared.isKidsMode) onDone() }
    }

    override fun disableKidsMode(password: String, onDone: (success: Boolean) -> Unit) {
        // The kids lock: only the account's own password leaves kids mode.
        if (!SessionManager.shared.matchesPassword(password)) {
            onDone(false)
            return
        }
        setKids(false) { onDone(!SessionManager.shared.isKidsMode) }
    }

    // Logged out, the mode is only local. Logged in, the server is told first and its answer
    // decides the mode; a failed call leaves the mode as it was.
    private fun setKids(enabled: Boolean, onDone: () -> Unit) {
        if (!isLogged()) {
            KidsUtils.updateKidState(if (enabled) 1 else 0)
            onDone()
            return
        }
        val service = RetrofitClient().getRetrofitInstanceCustomer(SessionManager.shared.accessToken)
            .create(ServiceKids::class.java)
        val call = if (enabled) service.enableKids() else service.disableKids()
        call.enqueue(object : Callback<KidsProfile> {
            override fun onResponse(call: Call<KidsProfile>, response: Response<KidsProfile>) {
                val body = response.body()
                if (body != null) KidsUtils.updateKidState(body.kids)
                onDone()
            }

            override fun onFailure(call: Call<KidsProfile>, t: Throwable) {
                onDone()
            }
        })
    }

    // The new password is set through the link the recover service mails to the account.
    override fun changePassword() {
        RecoverActivity.recoverPassword(activity, User.email)
    }

    override fun changeName(onDone: (success: Boolean, name: String, surName: String) -> Unit) {
        CustomAlertDialog.showChangeNameDialog(activity) { success, name, surName ->
            if (success) {
                SessionManager.shared.userFirstName = name
                SessionManager.shared.userLastName = surName
            }
            onDone(success, name, surName)
        }
    }

    override fun openTyC() {
        NavigationUtils.showTyC(activity)
    }

    override fun subscriptionInfo() {
        activity.addFragment(SubscriptionDataFragment(), R.id.content_frame, true)
    }

    override fun closeSession() {
        User.deactivate(activity)
        User.clearLibrary()
        Highlight.clear()
        Subscription.current = null
        SubscriptionMetadata.current = null
        SessionManager.shared.closeSession()
        NavigationUtils.showDemoMain(activity)
    }
}
