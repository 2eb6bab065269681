/*
 * Signs a user in with email and password, then moves to the main screen once a profile-loaded
 * event arrives. onCreate wires the views: one shared text watcher keeps the login button and the
 * show-password icon enabled only while their fields hold text, and a click on login disables the
 * button and calls login. login checks the input locally, posts the credentials through Retrofit,
 * and on success fills the shared SessionManager and activates User. The activity is registered on
 * EventBus from onCreate until onStop. While registered, a ProfileLoadedEvent shows the mode
 * picker, stores the choice and opens the main activity.
 */
package com.evlalio.leamos.login

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.appsflyer.AppsFlyerLib
import com.evlalio.leamos.R
import com.evlalio.leamos.events.events.ProfileLoadedEvent
import com.evlalio.leamos.events.interfaces.UserListener
import com.evlalio.leamos.models.User
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.LogError
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.Network.BookDownloadManager
import com.evlalio.leamos.utils.SessionManager
import com.evlalio.leamos.views.CustomAlertDialog

import de.greenrobot.event.EventBus

import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : Activity(), View.OnClickListener, UserListener {

    /**
     * Text views acting as links to the registration and forgot-password screens; onCreate assigns
     * them and only uses them to attach click listeners.
     */
    var btnRegister: TextView? = null
    var btnForgotPass: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_login)

        // The status bar colour and the light-status-bar flag are applied only on API 23 (M) and
        // up, the level that introduced the light flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val win: Window? = window
            win?.statusBarColor = ContextCompat.getColor(this, R.color.background)
            win?.decorView?.systemUiVisibility  = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        this.btnRegister = this.findViewById<View>(R.id.text_login) as TextView
        this.btnForgotPass = this.findViewById<View>(R.id.forget_password) as TextView

        this.btnRegister?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
               NavigationUtils.showRegister(this@LoginActivity)
            }
        })

        this.btnForgotPass?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NavigationUtils.showForgotPassword(this@LoginActivity)
            }
        })

        // The button starts disabled at 0.4 alpha, the same state the text watcher computes for
        // empty fields, so it stays off until both email and password hold text.
        val btnLogin = this.findViewById<View>(R.id.btnLogin) as Button?
        if (btnLogin != null) {
            btnLogin.setEnabled(false)
            btnLogin.setAlpha(0.4f)
            btnLogin.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Disabling the clicked view blocks repeat submissions while the request runs;
                    // the response and failure paths in login turn it back on, and the success
                    // path leaves it off until onEvent.
                    view.setEnabled(false)
                    val loginActivity: LoginActivity = this@LoginActivity
                    val txtEmail: String = (loginActivity.findViewById<View>(R.id.etEmail) as EditText).getText().toString()
                    val txtPassword: String = (loginActivity.findViewById<View>(R.id.etPassword) as EditText).getText().toString()
                    loginActivity.login(txtEmail, txtPassword)
                }
            })
        }

        // One watcher serves both fields and recomputes every state from the current texts, so the
        // order of edits doesn't matter. For example, email "a" with an empty password gives a
        // disabled login button at 0.4 and a disabled eye icon at 0.5; typing one password
        // character enables both at 1.0.
        val watch_password: TextWatcher = object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged( s: CharSequence?, start: Int, before: Int, count: Int) {
                (findViewById<View>(R.id.btnLogin) as Button).setEnabled((findViewById<View>(R.id.etEmail) as EditText).getText().length > 0 && (findViewById<View>(R.id.etPassword) as EditText).getText().length > 0)
                (findViewById<View>(R.id.btnLogin) as Button).setAlpha(if ((findViewById<View>(R.id.btnLogin) as Button).isEnabled()) 1.0f else 0.4f)
                (findViewById<View>(R.id.ivShowPassword) as ImageView).setEnabled((findViewById<View>(R.id.etPassword) as EditText).getText().length > 0)
                (findViewById<View>(R.id.ivShowPassword) as ImageView).setAlpha(if ((findViewById<View>(R.id.ivShowPassword) as ImageView).isEnabled()) 1.0f else 0.5f)
            }

            override fun afterTextChanged(s: Editable?) {}
        }

        (this.findViewById<View>(R.id.etPassword) as EditText).addTextChangedListener(watch_password)
        (this.findViewById<View>(R.id.etEmail) as EditText).addTextChangedListener(watch_password)

        // The show-password icon also starts disabled at 0.5 until the password field has text;
        // its clicks go to onClick below.
        val btnShowPassword = this.findViewById<View>(R.id.ivShowPassword) as ImageView?
        if (btnShowPassword != null) {
            btnShowPassword?.setEnabled(false)
            btnShowPassword?.setAlpha(0.5f)
            btnShowPassword?.setOnClickListener(this)
        }

        // Registering here, and again in onStart behind an isRegistered check, lets events arrive
        // from creation onward; any exception thrown by register is caught and ignored.
        try {
            EventBus.getDefault().register(this)
        } catch (s: Exception) {
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-registers after an onStop; the isRegistered check skips a second registration right
        // after onCreate.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onStop() {

        // While the activity is stopped it is unregistered, so ProfileLoadedEvents posted during
        // that time are not delivered here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.ivShowPassword -> this@LoginActivity.showPassword()
        }
    }

    // Toggles between a hidden password (129) and a visible password (145) input type
    private fun showPassword() {

        // Only an input type of exactly 129 counts as hidden, so any other type takes the else
        // branch and becomes 129; the icon image is switched to match each state.
        if ((this.findViewById<View>(R.id.etPassword) as EditText?)?.getInputType() == 129) {
            (this.findViewById<View>(R.id.etPassword) as EditText?)?.setInputType(145)
            (this.findViewById<View>(R.id.ivShowPassword) as ImageView?)?.setImageResource(R.drawable.showpass_active_1)
        } else {
            (this.findViewById<View>(R.id.etPassword) as EditText?)?.setInputType(129)
            (this.findViewById<View>(R.id.ivShowPassword) as ImageView?)?.setImageResource(R.drawable.showpass_1)
        }
    }

    /**
     * EventBus calls onEvent on the posting thread, so the UI work is wrapped in runOnUiThread. It
     * re-enables login, and the dialog callback stores whether Kids mode was chosen before opening
     * the main activity and finishing this one, so back doesn't return to login.
     */
    override fun onEvent(event: ProfileLoadedEvent) {
        runOnUiThread {
            val btnLogin = this@LoginActivity.findViewById<View>(R.id.btnLogin) as Button
            btnLogin!!.setEnabled(true)

            CustomAlertDialog.showSelectionModeDialog(this, User.fullname, {
                val isKidsMode = it == CustomAlertDialog.Mode.Kids

                SessionManager.shared.isKidsMode = isKidsMode
                NavigationUtils.showMainActivity(this)
                this.finish()

            })

        }
    }

    /**
     * Takes a View so it can serve as a click handler; it only performs the default back action.
     */
    fun onBackPressed(view: View) {
        super.onBackPressed()
    }

    fun login(user: String, pass: String) {
        // Local checks run before any network call. An identifier of 3 characters such as "abc" is
        // rejected, "abcd" passes, and an empty password is rejected.
        if (user.length < 4) {
            Toast.makeText(this, R.string.error_username_too_short, Toast.LENGTH_LONG).show()
            return
        }
        if (pass.isEmpty()) {
            Toast.makeText(this, R.string.error_no_auth, Toast.LENGTH_LONG).show()
            return
        }

        val retrofitClient: RetrofitClient = RetrofitClient()
        val apiService: LoginService = retrofitClient.getRetrofitInstanceCustomer("Auto").create(LoginService::class.java)
        // Start time taken before the request and passed to EventsManager.logLogin with each
        // logged outcome.
        val millis: Long = Date().getTime()
        // The dialog is dismissed first thing in both onResponse and onFailure, so no outcome
        // leaves it showing.
        val progressDialog: ProgressDialog? = ProgressDialog.show(this, "", this.getString(R.string.tv_loading))
        val call: Call<SignInResponse>? = apiService.signIn(UserSignIn(user, pass))
        call?.enqueue(object : Callback<SignInResponse> {
            override fun onResponse(call: Call<SignInResponse>, response: Response<SignInResponse>) {
                progressDialog?.dismiss()

                // 400 and 401 count as bad credentials. Other unsuccessful codes have a null
                // body() in Retrofit, so they fall through to the generic error at the end.
                if (response.code() == 401 || response.code() == 400) {
                    EventsManager.logLogin(false, millis, LogError(response.code(), response.message()))
                    Toast.makeText(this@LoginActivity, R.string.error_no_auth, Toast.LENGTH_LONG).show()
                    (this@LoginActivity.findViewById<View>(R.id.btnLogin) as Button).setEnabled(true)
                    return
                }

                var signInResponse: SignInResponse? = response.body()
                if (signInResponse != null) {
                    // The analytics customer id is set from the email field as soon as a body
                    // arrives, before the tokens are checked.
                    AppsFlyerLib.getInstance().setCustomerUserId((this@LoginActivity.findViewById<View>(R.id.etEmail) as EditText).getText().toString())
                    // Both tokens must be non-empty for a successful sign-in. Otherwise the
                    // server's message is shown if there is one, else a generic registration
                    // error, and both cases log the same failure text.
                    if (signInResponse!!.accessToken.isEmpty() || signInResponse!!.idToken.isEmpty()) {
                        if (signInResponse!!.message.isEmpty()) {
                            EventsManager.logLogin(false, millis, LogError(response.code(), "Tokens are being missed in JSON"))
                            Toast.makeText(this@LoginActivity, R.string.error_register_user, Toast.LENGTH_LONG).show()
                            (this@LoginActivity.findViewById<View>(R.id.btnLogin) as Button).setEnabled(true)
                            return
                        }
                        Toast.makeText(this@LoginActivity, signInResponse!!.message, Toast.LENGTH_LONG).show()
                        EventsManager.logLogin(false, millis, LogError(response.code(), "Tokens are being missed in JSON"))
                        (this@LoginActivity.findViewById<View>(R.id.btnLogin) as Button).setEnabled(true)
                        return
                    }
                    // Signing in with an address different from the one held in User deletes the
                    // downloaded books before the new session is stored.
                    if (User.email != user) {
                        BookDownloadManager.deleteBooks(this@LoginActivity)
                    }
                    val instance: SessionManager? = SessionManager.shared
                    // SessionManager is initialised with the application context only once and
                    // reused on later logins.
                    if (!instance!!.isInit) {
                        val context: Context? = this@LoginActivity.getApplicationContext()
                        instance.initialize(context!!)
                    }
                    instance.idToken = signInResponse!!.accessToken
                    instance.accessToken = signInResponse!!.idToken
                    // Tokens, email and password are all set before initCognito and loadData are
                    // called.
                    instance.userEmail = user
                    instance.userPassword = pass
                    instance!!.initCognito()
                    instance.loadData()
                    EventsManager.setUserID(user)
                    // The button stays disabled on this path and is re-enabled only when onEvent
                    // receives a ProfileLoadedEvent.
                    User.activate(this@LoginActivity)
                    EventsManager.logLogin(true, millis, null as LogError?)
                    return
                }
                // Reached when the body is null, for example on a 500 response: it shows the
                // generic error and re-enables login without logging the attempt.
                val loginActivity: LoginActivity = this@LoginActivity
                Toast.makeText(loginActivity, loginActivity.getResources().getString(R.string.error_register_user), Toast.LENGTH_LONG).show()
                (loginActivity.findViewById<View>(R.id.btnLogin) as Button).setEnabled(true)
            }

            override fun onFailure(call: Call<SignInResponse>, t: Throwable) {
                // Network or conversion failures are logged with code -1 and the throwable's
                // message; no toast is shown, and only the button is re-enabled.
                EventsManager.logLogin(false, millis, LogError(-1, t.message))
                progressDialog?.dismiss()
                val btnLogin: Button = this@LoginActivity.findViewById<View>(R.id.btnLogin) as Button
                btnLogin!!.setEnabled(true)
            }
        })
    }
}
