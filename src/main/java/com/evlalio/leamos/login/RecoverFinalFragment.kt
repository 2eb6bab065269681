/*
 * Shows the last step of password recovery: it tells the user that a recovery email was sent,
 * offers to resend it, and points the main button either to a mail app or back to login.
 * onViewCreated reads the address from the fragment arguments. onStart runs after that and uses
 * the address for resending and for checkIfExistEmailApp. checkIfExistEmailApp stores a launch
 * intent that the button started by openEmailApp later opens.
 */
package com.evlalio.leamos.login

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.NavigationUtils
import java.util.Locale

class RecoverFinalFragment : Fragment() {
    /**
     * Launch intent for the mail app picked from the email domain. It stays null when no known
     * domain matches or the package has no launch intent, and checkIfExistEmailApp never clears it
     * once set.
     */
    var emailAppIntent: Intent? = null
    /**
     * Recovery address from the arguments; empty when none was passed, which selects the generic
     * message and blocks resends through the length check.
     */
    var email: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recover_required, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing or non-String "email" argument falls back to the empty string.
        email = arguments?.get("email") as? String ?: ""
        if (email != "") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Version de SO que soporta
                // The address is wrapped in strong tags so it shows in bold inside the message.
                requireView().findViewById<TextView>(R.id.pswdRequiredMessage).text =
                    Html.fromHtml("Te mandamos un email a <strong>$email</strong> para que puedas cambiar tu contraseña.", Html.FROM_HTML_MODE_COMPACT)
            } else {
                requireView().findViewById<TextView>(R.id.pswdRequiredMessage).text =
                    Html.fromHtml("Te mandamos un email a <strong>$email</strong> para que puedas cambiar tu contraseña.")
            }
        } else {
            requireView().findViewById<TextView>(R.id.pswdRequiredMessage).text = getString(R.string.recover_we_sent_you_email)
        }
    }

    override fun onStart() {
        super.onStart()

        requireView().findViewById<TextView>(R.id.dontReceive).setOnClickListener {
            // Resends only for addresses longer than five characters, so the empty fallback never
            // sends a request.
            if (email.length > 5) {
                RecoverActivity.recoverPassword(requireActivity(), email)
            }
        }

        // Runs on every onStart; when an intent is found, the button starts that app instead of
        // leading to login.
        if (checkIfExistEmailApp(email)){ //open mail app
            openEmailApp()
        } else {
            // With no matching mail app, the button is relabelled and returns to the login screen,
            // finishing the current activity.
            requireView().findViewById<Button>(R.id.btnGotoEmail).text = getString(R.string.email_send_no_app) // Go to login
            requireView().findViewById<Button>(R.id.btnGotoEmail).setOnClickListener {
                NavigationUtils.showLogin(requireActivity())
                requireActivity().finish()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.backButton).setOnClickListener {
            // Removes only this fragment; the hosting activity stays open.
            activity?.supportFragmentManager?.beginTransaction()?.let {
                it.remove(this)
                it.commit()
            }
        }
    }

    private fun openEmailApp(){
        requireView().findViewById<Button>(R.id.btnGotoEmail).setOnClickListener {
            startActivity(emailAppIntent)
        }
    }

    private fun checkIfExistEmailApp(email: String): Boolean {
        // An address without "@" has no domain to match
        val domain = email.split("@").getOrElse(1) { "" }
        val domainLow = domain.lowercase(Locale.getDefault())
        if (domainLow.contains("gmail")) {
            emailAppIntent =
                activity?.packageManager?.getLaunchIntentForPackage("com.google.android.gm")
        } else if (domainLow.contains("hotmail") || domainLow.contains("outlook")) {
            emailAppIntent =
                activity?.packageManager?.getLaunchIntentForPackage("com.microsoft.office.outlook")
        }
        // Reads the field, so an intent found on an earlier call still counts as found.
        return emailAppIntent != null
    }
}
