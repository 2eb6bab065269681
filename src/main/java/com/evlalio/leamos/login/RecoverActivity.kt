/*
 * Runs a two-step password recovery screen and provides a static helper that sends the recovery
 * request. The activity shows RecoverFragment first. When emailWasSendTo reports an address, the
 * activity stores it and adds RecoverFinalFragment with that address in its arguments. isFinalStep
 * makes sure this happens only once. recoverPassword works apart from the activity: it posts the
 * email on a thread pool and reports the result with toasts and, on success, with
 * EventDispatcher.passwordRecovered.
 */
package com.evlalio.leamos.login

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.evlalio.leamos.R
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.Network.BaseResfullApiLoader
import com.evlalio.leamos.utils.Network.HttpRequester
import com.evlalio.leamos.utils.Network.RequestParams
import com.evlalio.leamos.utils.Network.UrlsFactory
import com.evlalio.leamos.utils.addFragment

import org.json.JSONObject

class RecoverActivity : AppCompatActivity(), RecoverDelegate {



        companion object {

            /**
             * JvmStatic lets Java callers use RecoverActivity.recoverPassword directly; the loader
             * runs on AsyncTask.THREAD_POOL_EXECUTOR with an empty argument array.
             */
            @JvmStatic
            fun recoverPassword(context: Context, email: String) {

                (object : BaseResfullApiLoader() {

                    override fun doRequest(net: HttpRequester) {
                        val params: RequestParams = RequestParams()
                        params.setUrl(UrlsFactory.getRecoverPasswordUrl())

                        // The body is a one-field JSON object holding the email, sent as a plain
                        // string body.
                        val requestBody: JSONObject = JSONObject()
                        try {
                            requestBody.put("email", email)
                            params.setPlainBody(requestBody.toString())
                        } catch (ex: Exception) {
                            EventsManager.reportCustomError(context, R.string.error_recover_password, ex)
                        }

                        net.addHeader("x-client-auth", "YOUR_CLIENT_AUTH")
                        net.addHeader("User-Agent", "Leamos-Android")
                        net.post(params)
                    }

                    override fun handleResponse(net: HttpRequester) {
                        try {
                            // 200, 202 and 204 all count as success; any other code is handled as
                            // an error response.
                            if (net.getStatusCode() == 200 || net.getStatusCode() == 202 || net.getStatusCode() == 204) {
                                Toast
                                    .makeText(context, context.getString(R.string.tv_password_recover_ok), Toast.LENGTH_LONG)
                                    .show()
                                EventDispatcher.passwordRecovered()
                                return
                            }

                            // For other codes, a JSON body is logged pretty-printed with the
                            // status code as its tag, and its "message" is shown if present. A
                            // body without that field, or a null response, ends silently. A
                            // non-JSON body throws and is reported by the catch below.
                            if (net.getResponse() != null) {
                                val jsonObject : JSONObject = JSONObject(net.getResponse()!!)
                                Log.d(net.getStatusCode().toString(), jsonObject.toString(4))
                                if (jsonObject.has("message")) {
                                    Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                                    return
                                }
                                return
                            }

                        } catch (ex: Exception) {
                            EventsManager.reportCustomError(context, R.string.error_recover_password, ex)
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls<String>(0))
            }
        }

    /**
     * Guards showFinalStep so the final fragment is added only once.
     */
    var isFinalStep : Boolean = false
    /**
     * Last address given to emailWasSendTo; showFinalStep reads it with !!, so it must be set
     * first.
     */
    var recoverEmail : String? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_recover)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val win : Window? = window


            win?.also { win?.statusBarColor = ContextCompat.getColor(this, R.color.background) }
            win?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        }

        this.showFirstStep()
    }

    private fun showFirstStep() {
        this.addFragment(RecoverFragment() as Fragment, R.id.recoverContentView)
    }

    /**
     * The fragment is added rather than replaced, so it sits in recoverContentView on top of the
     * first-step fragment; the transaction isn't put on the back stack.
     */
    private fun showFinalStep() {
        this.isFinalStep = true
        val fm : FragmentTransaction = this.supportFragmentManager.beginTransaction()
        val f : RecoverFinalFragment = RecoverFinalFragment()
        var args : Bundle = Bundle()
        args.putString("email", this.recoverEmail!!)
        f.setArguments(args)
        fm.add(R.id.recoverContentView, f as Fragment)
        fm.commit()
    }

    /**
     * A later call updates recoverEmail, but with isFinalStep already true the final fragment
     * keeps the address from its arguments.
     */
    override fun emailWasSendTo(email : String){
        this.recoverEmail = email
        if (!this.isFinalStep) {
            this.showFinalStep()
        }
    }

    /**
     * finish() runs after the default handling, so back closes the activity from either step.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    /**
     * This variant takes a View so it can serve as a click handler, and routes to the back logic
     * above.
     */
    fun onBackPressed(view : View){
        this.onBackPressed()
    }
}
