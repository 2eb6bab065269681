/*
 * Collects first name, last name, email and password for a new account and sends them to a
 * Retrofit sign-up service. The register button stays disabled until all four fields are filled
 * and the trimmed email matches the platform email pattern. On a reply whose body carries both
 * tokens, the activity saves the user and tokens in the shared session, logs a registration event,
 * opens the main screen and finishes. If the newsletter box is left checked, it also subscribes
 * the user to the newsletter. While started, it listens on the default EventBus for a
 * profile-loaded event that leads to the subscription screen.
 */
package com.evlalio.leamos.login

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.evlalio.leamos.R
import com.evlalio.leamos.events.events.ProfileLoadedEvent
import com.evlalio.leamos.events.interfaces.UserListener
import com.evlalio.leamos.models.User
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.subscription.BillingManager
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.Network.SubscriptionsManager
import com.evlalio.leamos.utils.SessionManager

import de.greenrobot.event.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : Activity(), View.OnClickListener, UserListener {

    var btnLogin: TextView? = null
    var checkBox: CheckBox? = null
    var btnRegister: Button? = null
    var etEmail: EditText? = null
    var etPassword: EditText? = null
    var etFirstname: EditText? = null
    var etLastname: EditText? = null
    var ivShowPassword: ImageView? = null
    var btnTyC: TextView? = null
    var textMoney: TextView? = null
    /**
     * Built on first access, which is the free-trial lookup in setActions.
     */
    private val mBillingManager: BillingManager by lazy {
        BillingManager(this)
    }

    /**
     * Starts true, so the newsletter is on unless the user clicks the checkbox off; register
     * receives this value when the button is pressed.
     */
    var enableNewsLetter = true

    /**
     * One watcher is shared by all four fields, so a keystroke in any of them re-checks the whole
     * form; for example, clearing the last name after filling the rest disables register again.
     */
    private val textListener = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                       after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                   count: Int) {

            // Each emptiness check compares a nullable length to 0, so a field whose view is null
            // is not treated as empty here.
            if (etLastname?.length() == 0 || etFirstname?.length() == 0 ||
                    !Patterns.EMAIL_ADDRESS.matcher(etEmail?.text.toString().trim()).matches() ||
                    etPassword?.length() == 0) {

                btnRegister?.alpha = 0.4f
                btnRegister?.isEnabled = false

            } else {

                btnRegister?.alpha = 1.0f
                btnRegister?.isEnabled = true

            }

            // The reveal icon works only while the password has at least one character; at length
            // 0 it is disabled and drawn at alpha 0.5.
            ivShowPassword?.apply {
                isEnabled = if (etPassword?.length() ?: 0 > 0) true else false
                alpha = if (isEnabled) 1.0f else 0.5f
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        btnLogin = findViewById(R.id.text_login) as TextView
        btnRegister = findViewById(R.id.end_padder) as Button
        btnTyC = findViewById(R.id.btnTyC) as TextView
        etEmail = findViewById(R.id.edittext_email) as EditText
        etPassword = findViewById(R.id.edittext_password) as EditText
        etFirstname = findViewById(R.id.etFirstname) as EditText
        etLastname = findViewById(R.id.etLastname) as EditText
        ivShowPassword = findViewById(R.id.img_show_password_new) as ImageView
        textMoney = findViewById(R.id.start_to_reader_free) as TextView
        checkBox = findViewById(R.id.checkBox) as CheckBox

        // The initial state is set by hand because the watcher runs only after a text change.
        btnRegister?.apply {
            alpha = 0.4f
            isEnabled = false
        }

        ivShowPassword?.apply {
            isEnabled = if (etPassword?.length() ?: 0 > 0) true else false
            alpha = if (isEnabled) 1.0f else 0.5f
        }

        // The light status bar flag needs API 23 or higher, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window?.apply {
                statusBarColor = ContextCompat.getColor(this@RegisterActivity, R.color.background)
                getDecorView().systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        // Registration is also attempted in onStart, and the isRegistered guard keeps the second
        // call from registering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        setActions()

    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * Unregistering here means no profile events reach a stopped screen; onStart registers again.
     */
    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        super.onStop()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.img_show_password_new)
            showPassword()
    }

    /**
     * The body is posted to the UI thread before it starts the next screen and closes this one.
     */
    override fun onEvent(event: ProfileLoadedEvent) {
        runOnUiThread {
            NavigationUtils.showSubscription(
                    this, true, R.string.subscription_text_from_profile
            )
            finish()
        }
    }

    private fun setActions() {

        ivShowPassword?.setOnClickListener(this)

        // The email is prefilled before the watchers are attached, so this alone does not enable
        // the register button.
        if (User.email.isNotEmpty()) {
            etEmail?.setText(User.email)
        }

        btnTyC?.setOnClickListener {
            NavigationUtils.showTyC(this)
        }

        // The two-argument fromHtml exists only from API 24; older versions fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            btnTyC?.text = Html.fromHtml(resources.getString(R.string.registration_terms_condition),Html.FROM_HTML_MODE_COMPACT)
            btnLogin?.text = Html.fromHtml(resources.getString(R.string.profile_register)+" <font color="+"#1A42E6"+"><b>"+resources.getString(R.string.profile_register_btn)+"</b></font>",Html.FROM_HTML_MODE_COMPACT)
        } else {
            btnTyC?.text = Html.fromHtml(resources.getString(R.string.registration_terms_condition))
            btnLogin?.text = Html.fromHtml(resources.getString(R.string.profile_register)+" <font color="+"#1A42E6"+"><b>"+resources.getString(R.string.profile_register_btn)+"</b></font>")
        }

        // The promo text is filled asynchronously once the billing task completes, using the days
        // and price values from its result map.
        mBillingManager.getFreeTrialInfo().addOnCompleteListener {
            this.runOnUiThread {
                val days = it.result[BillingManager.InfoKeys.DAYS]
                val price = it.result[BillingManager.InfoKeys.PRICE]
                textMoney?.text = resources.getString(R.string.primeros_15_gratis,days,price)
            }
        }

        btnLogin?.setOnClickListener { NavigationUtils.showLogin(this@RegisterActivity) }

        btnRegister?.setOnClickListener {

            // The button is disabled at once to block repeated taps while the request is pending;
            // onResponse and onFailure turn it back on.
            it.isEnabled = false

            // The non-null asserts rely on onCreate having bound all four fields; the email is
            // trimmed the same way the watcher trims it.
            register(etFirstname!!.text.toString(), etLastname!!.text.toString(), etEmail!!.text.toString().trim(), etPassword!!.text.toString(), enableNewsLetter)

        }

        checkBox?.setOnClickListener{
            if(it is CheckBox){
                val checked = it.isChecked
                enableNewsLetter = checked
            }
        }

        etLastname?.addTextChangedListener(textListener)
        etFirstname?.addTextChangedListener(textListener)
        etEmail?.addTextChangedListener(textListener)
        etPassword?.addTextChangedListener(textListener)

    }

    /**
     * Any inputType other than 129 is switched to 129 with the closed-eye icon, and 129 is
     * switched to the other type with the active icon.
     */
    private fun showPassword() {

        if (etPassword!!.inputType == 129) {
            etPassword!!.inputType = 0x00000091
            ivShowPassword!!.setImageResource(R.drawable.showpass_active_1)
        } else {
            etPassword!!.inputType = 129
            ivShowPassword!!.setImageResource(R.drawable.showpass_1)
        }

    }

    fun onBackPressed(view: View) {
        super.onBackPressed()

    }

    /**
     * Local checks run first. An email shorter than 4 characters, such as "a@b" with length 3, or
     * an empty password shows a toast and sends nothing.
     */
    fun register(name: String?, surname: String?, user: String, pass: String, activeNewsletter: Boolean) {

        if (user.length < 4) {
            Toast.makeText(this, R.string.error_username_too_short, Toast.LENGTH_LONG).show()
            return
        }

        if (pass.isEmpty()) {
            Toast.makeText(this, R.string.error_no_auth, Toast.LENGTH_LONG).show()
            return
        }

        val signUpService = RetrofitClient().getRetrofitInstanceCustomer("Auto").create(LoginService::class.java)

        // The name and surname are asserted non-null, even though the parameters allow null.
        signUpService.signUp(UserSignUp(name!!, surname!!, user, pass)).enqueue(object : Callback<SignUpResponse> {
            override fun onResponse(call: Call<SignUpResponse>, response: Response<SignUpResponse>) {

                btnRegister?.isEnabled = true

                // Only 401 and 409 get dedicated messages. Every other status code goes on to the
                // body check, and a null body shows the generic registration error.
                when (response.code()) {

                    401 -> {
                        Toast.makeText(this@RegisterActivity, R.string.error_no_auth, Toast.LENGTH_LONG).show()
                    }
                    409 -> {
                        Toast.makeText(this@RegisterActivity, R.string.error_user_already_exist, Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        response.body()?.let {

                            AppsFlyerLib.getInstance().setCustomerUserId(it.customer.email)
                            AppsFlyerLib.getInstance().logEvent(this@RegisterActivity, AFInAppEventType.COMPLETE_REGISTRATION,mapOf())

                            // The shared session is initialized first if needed, and saveUser
                            // stores the returned user.
                            if (!SessionManager.shared.isInit) SessionManager.shared.initialize(applicationContext)
                            SessionManager.shared.saveUser(it)
                            // The newsletter subscription happens before the token check, so it
                            // runs even if the tokens turn out to be empty.
                            if (activeNewsletter) {
                                SubscriptionsManager.subscribeNewsletter(this@RegisterActivity)
                            }

                            // Both tokens must be non-empty. Otherwise the user stays on this
                            // screen with an error, although the user record was already saved
                            // above.
                            if (it.login.accessToken.isEmpty() || it.login.idToken.isEmpty()) {
                                Toast.makeText(this@RegisterActivity, resources.getString(R.string.error_register_user), Toast.LENGTH_LONG).show()

                            } else {
                                SessionManager.shared.apply {

                                    idToken = it.login.accessToken
                                    accessToken = it.login.idToken
                                    userEmail = user
                                    userPassword = pass
                                    initCognito()
                                }

                                // After the session is filled, the user is activated and the book
                                // list cleared. Then the main screen opens and finish keeps back
                                // navigation from returning here.
                                User.activate(this@RegisterActivity)
                                User.getBooks().clear()
                                NavigationUtils.showMainActivity(this@RegisterActivity)
                                this@RegisterActivity.finish()

                            }
                        } ?: run {
                            Toast.makeText(this@RegisterActivity, resources.getString(R.string.error_register_user), Toast.LENGTH_LONG).show()
                        }
                    }

                }

            }

            // On a transport or conversion failure, the button is re-enabled and the generic
            // registration error is shown.
            override fun onFailure(call: Call<SignUpResponse>, t: Throwable) {

                btnRegister?.isEnabled = true
                Toast.makeText(this@RegisterActivity, resources.getString(R.string.error_register_user), Toast.LENGTH_LONG).show()

            }
        })

    }
}
