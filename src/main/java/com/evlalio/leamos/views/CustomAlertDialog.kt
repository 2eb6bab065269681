/*
 * Builds and shows modal dialogs from inflated layouts, one fresh view and AlertDialog per call
 * with nothing kept between calls. Each method inflates its layout without a parent, wraps it in a
 * themed dialog, fills in texts or images, and wires button listeners before calling show. A
 * listener first reports the outcome, through a callback or a subscription check, then dismisses
 * the dialog it captured. Every dialog except the password-change one is built non-cancelable, so
 * a back press cannot close it and a button click is the only way out.
 */
package com.evlalio.leamos.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.Network.SubscriptionsManager
import com.evlalio.leamos.utils.SessionManager
import kotlin.jvm.JvmStatic

object CustomAlertDialog {
    enum class Mode { Kids, Adult }

    @JvmStatic
    fun showSuccessSubscription(ctx: Context) {
        // The ?.let body runs only when inflation yields a non-null view, so otherwise no dialog
        // appears.
        LayoutInflater.from(ctx).inflate(R.layout.fragment_success_subscription, null)?.let { view ->
            val dialog = AlertDialog
                .Builder(ctx, R.style.CustomDialogTheme)
                .setView(view)
                .setCancelable(false)
                .create()

            view.findViewById<TextView>(R.id.successSubscriptionTitle).setTextSize(18F)
            view.findViewById<TextView>(R.id.successSubscriptionText).setTextSize(12F)
            view.findViewById<Button>(R.id.okButton).apply {
                text = ctx.getString(R.string.welcome_screen_shortBtn)
                // TextView.setWidth takes pixels, so the button's on-screen size varies with
                // screen density.
                setWidth(160)
                setOnClickListener {
                    // The subscription check runs before dismissing, so it starts while the dialog
                    // is still on screen.
                    SubscriptionsManager.check(ctx)
                    dialog.dismiss()
                }
            }
            dialog.show()
        }
    }

    @JvmStatic
    fun showSelectionModeDialog(ctx: Context?, username: String = "", responseHandler: (Mode) -> Unit) {
        ctx?.let {
            // Inflate Layout
            val view = LayoutInflater.from(ctx).inflate(R.layout.login_discover_kids_adult, null, false)
            // An empty username shows the fixed label, so "" gives "Modo normal" while "Ana" gives
            // "Ana".
            view.findViewById<TextView>(R.id.incognitoUsernameLbl).text = if (username == "") {
                "Modo normal"
            } else {
                username
            }

            // Build alert dialog
            val dialog = AlertDialog
                .Builder(ctx, R.style.CustomDialogTheme)
                .setView(view)
                .setCancelable(false)
                .create()

            // Configure buttons
            view.findViewById<ImageButton>(R.id.incognitoAdultBtn).setImageResource(R.drawable.icon_user)
            view.findViewById<ImageButton>(R.id.incognitoKidsBtn).setImageResource(R.drawable.icon_kids)

            // Each button passes its own Mode to the handler exactly once and then dismisses,
            // since the dialog cannot be cancelled any other way.
            view.findViewById<ImageButton>(R.id.incognitoAdultBtn).setOnClickListener {
                responseHandler.invoke(Mode.Adult)
                dialog.dismiss()
            }

            view.findViewById<ImageButton>(R.id.incognitoKidsBtn).setOnClickListener {
                responseHandler.invoke(Mode.Kids)
                dialog.dismiss()
            }

            // Show dialog
            dialog.show()
        }
    }


    /**
     * onCompletion gets false with two empty strings when closed, or true with the current field
     * texts when confirmed.
     */
    @JvmStatic
    fun showChangeNameDialog(ctx: Context, onCompletion: (success: Boolean, name: String, surName: String) -> Unit) {
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_change_name, null, false)

        val dialog = AlertDialog
            .Builder(ctx, R.style.ProfileDialogAdultTheme)
            .setView(view)
            .setCancelable(false)
            .create()

        // A stored name equal to the text "null" leaves the field empty; any other value is
        // appended to whatever the layout already holds.
        if (SessionManager.shared.userFirstName != "null"){
            view.findViewById<EditText>(R.id.currentNameEdit).text.append(SessionManager.shared.userFirstName)
        }
        // Focus shows surnameLbl and losing focus hides it.
        view.findViewById<EditText>(R.id.currentNameEdit).setOnFocusChangeListener { v, hasFocus ->  
            view.findViewById<TextView>(R.id.surnameLbl).visibility = if (hasFocus) View.VISIBLE else View.GONE
        }

        if (SessionManager.shared.userLastName != "null"){
            view.findViewById<EditText>(R.id.currentSurnameEdit).text.append(SessionManager.shared.userLastName)
        }
        // This listener toggles the same surnameLbl as the first-name field.
        view.findViewById<EditText>(R.id.currentSurnameEdit).setOnFocusChangeListener { v, hasFocus ->
            view.findViewById<TextView>(R.id.surnameLbl).visibility = if (hasFocus) View.VISIBLE else View.GONE
        }

        view.findViewById<ImageButton>(R.id.closeChangeNameDialog).setOnClickListener {
            onCompletion(false, "", "")
            dialog.dismiss()
        }

        view.findViewById<Button>(R.id.confirmChangeBtn).setOnClickListener {
            // The texts are read at click time, so they hold whatever the user typed, including an
            // unchanged prefilled name.
            onCompletion(true, view.findViewById<EditText>(R.id.currentNameEdit).text.toString(), view.findViewById<EditText>(R.id.currentSurnameEdit).text.toString())
            dialog.dismiss()
        }

        dialog.show()
    }


    @JvmStatic
    fun showSuccessfulPasswordChange(ctx: Context) {
        // No setCancelable call here, so the builder default applies and a back press can also
        // close this dialog.
        val view = LayoutInflater.from(ctx)
            .inflate(R.layout.profile_password_change_successful, null, false)
        val dialog = AlertDialog
            .Builder(ctx, R.style.ProfileDialogAdultTheme)
            .setView(view)
            .create()

        // Both the close icon and the OK button only dismiss; no result is reported.
        view.findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.pswdOkButton).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
}
