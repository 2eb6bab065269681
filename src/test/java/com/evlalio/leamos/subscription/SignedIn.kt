/*
 * Shared sign-in steps for the subscription tests. main fills in the login screen, picks the adult
 * mode in the dialog that the login opens, and starts MainActivity with the intent the login
 * started. It returns once MainActivity has set SubscriptionMetadata.current. cancelSubscription
 * posts to the local server with the session's access token, so a subscription bought in one test
 * is ended.
 */
package com.evlalio.leamos.subscription

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.evlalio.leamos.R
import com.evlalio.leamos.login.LoginActivity
import com.evlalio.leamos.models.SubscriptionMetadata
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.SessionManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Test steps: sign in through the login screen and the mode dialog, up to MainActivity's subscription check. */
object SignedIn {

    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Fails with an IllegalStateException after 10 s; the condition is checked before the
            // first idle, so a condition that is already true returns at once.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun main(email: String, password: String): MainActivity {
        ReplacementServer.ensureStarted()
        SessionManager.shared.initialize(RuntimeEnvironment.getApplication())
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.incognitoAdultBtn) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.incognitoAdultBtn).performClick()
        // Cleared before MainActivity starts, so the wait below sees only the value set by this
        // activity's subscription check, not one left by an earlier test.
        SubscriptionMetadata.current = null
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        idleUntil { SubscriptionMetadata.current != null }
        return main
    }

    /** Ends the signed-in user's subscription on the server, so that it holds for no other test. */
    fun cancelSubscription() {
        val connection = URL("http://127.0.0.1:8089/v1/subscription/cancel").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", SessionManager.shared.accessToken)
        connection.doOutput = true
        connection.outputStream.use { it.write("{}".toByteArray()) }
        // Reading the response code sends the request and waits for the answer; the code itself is
        // not checked.
        connection.responseCode
    }
}
