/*
 * Registers a new account through the intro's subscribe button. It checks that the account reaches
 * the main screen with the email, first name and token stored. It then registers the same email
 * again and expects the "already exists" toast. The email carries System.nanoTime, so each run is
 * new to the server. The second attempt reuses the intent the intro queued. fill enters the fields
 * in an order that also tests when the submit button becomes enabled.
 */
package com.evlalio.leamos.login

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evlalio.leamos.R
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Register from the intro's subscribe button; the same email a second time gets the 409 message. */
@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    /** A new user: the session an earlier test left in the process is dropped. */
    @Before
    fun newUser() {
        SessionManager.shared.mContext = null
    }

    @Test
    fun registerStoresANewUserAndASecondRegisterWithThatEmailGetsThe409Message() {
        ReplacementServer.ensureStarted()
        // The nanoTime suffix keeps this registration from clashing with accounts that earlier
        // runs left on the same server.
        val email = "nueva${System.nanoTime()}@example.com"
        val intro = Robolectric.buildActivity(IntroductionActivity::class.java).setup().get()
        intro.findViewById<Button>(R.id.btnSubscribe).performClick()
        val intent = shadowOf(intro).nextStartedActivity
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()

        register.findViewById<TextView>(R.id.btnTyC).performClick()
        // The terms link starts TyCActivity; popping that intent here leaves the queue clear for
        // the main screen's intent.
        assertEquals(TyCActivity::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)

        fill(register, email)
        var main: Intent? = null
        // Each call to nextStartedActivity pops the queue, so the first intent found is kept in
        // main and not lost on the next poll.
        idleUntil { main = main ?: shadowOf(register).nextStartedActivity; main != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)
        val session = register.getSharedPreferences("session", Context.MODE_PRIVATE)
        assertEquals(email, session.getString("email", ""))
        assertEquals("Nueva", session.getString("given_name", ""))
        assertTrue(session.getString("access_token", "")!!.isNotEmpty())
        // The second registration starts only once the session's "success" value reads "1".
        idleUntil { session.getString("success", "") == "1" }

        // A fresh RegisterActivity built from the saved intent submits the same email.
        val again = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        fill(again, email)
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(again.getString(R.string.error_user_already_exist), ShadowToast.getTextOfLatestToast())
    }

    /** The button is off until the first name, the last field, is filled. */
    private fun fill(register: RegisterActivity, email: String) {
        // Last name, email and password are set before the first name, so the check between them
        // shows the first name alone keeps the button off.
        val button = register.findViewById<Button>(R.id.end_padder)
        register.findViewById<EditText>(R.id.etLastname).setText("Lectora")
        register.findViewById<EditText>(R.id.edittext_email).setText(email)
        register.findViewById<EditText>(R.id.edittext_password).setText("clave789")
        assertTrue("no first name: the button is off", !button.isEnabled)
        register.findViewById<EditText>(R.id.etFirstname).setText("Nueva")
        assertTrue(button.isEnabled)
        button.performClick()
    }

    /**
     * The same looper wait as the other screen tests: 20 ms steps, 10 seconds at most, then "timed
     * out".
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }
}
