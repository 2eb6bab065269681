/*
 * Drives the login screen against the local replacement server. A wrong password must leave the
 * stored token empty and a downloaded book file in place. The right password must store the tokens
 * and name, start the activation service, show the mode dialog and lead to the main screen. A
 * second test signs in after the screen has been stopped and restarted. Server replies arrive off
 * the main thread, so every wait goes through idleUntil, which pumps the main looper until a toast
 * or dialog appears.
 */
package com.evlalio.leamos.login

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.R
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sign in from the intro's login button, as a new user would. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /** A new user: the session an earlier test left in the process is dropped. */
    @Before
    fun newUser() {
        // SessionManager.shared is one object for the whole process and outlives each Robolectric
        // activity, so its context is cleared before each test.
        SessionManager.shared.mContext = null
    }

    @Test
    fun signInWithAStoredUserReachesMainWithTheTokensAndAWrongPasswordDoesNot() {
        // The server must be up before the first request the login makes.
        ReplacementServer.ensureStarted()
        val intro = Robolectric.buildActivity(IntroductionActivity::class.java).setup().get()
        intro.findViewById<Button>(R.id.right_icon).performClick()
        // The login is built from the intent the intro queued, so it starts with the same extras a
        // real launch gives it.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(intro).nextStartedActivity).setup().get()
        val session = login.getSharedPreferences("session", Context.MODE_PRIVATE)
        val button = login.findViewById<Button>(R.id.btnLogin)
        // With both fields empty the login button starts disabled.
        assertFalse(button.isEnabled)

        // a book downloaded on the device stays through a refused sign-in
        val downloaded = File(Environment.getExternalStorageDirectory(), "leamos/9789870000011.epub")
        // Only the file's existence is checked later, so any content will do.
        downloaded.parentFile!!.mkdirs()
        downloaded.writeText("epub")
        login.findViewById<EditText>(R.id.etEmail).setText("ana@example.com")
        login.findViewById<EditText>(R.id.etPassword).setText("wrong")
        button.performClick()
        // The refusal is known only once the error toast appears.
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(login.getString(R.string.error_no_auth), ShadowToast.getTextOfLatestToast())
        // An empty access token in the "session" preferences shows the failed attempt stored
        // nothing.
        assertEquals("", session.getString("access_token", ""))
        assertTrue(downloaded.exists())
        // After a failure the button is enabled again, so the same screen can retry.
        assertTrue(button.isEnabled)

        login.findViewById<EditText>(R.id.etPassword).setText("lectura123")
        button.performClick()
        // The incognitoAdultBtn view marks the mode-choice dialog, which appears only after a
        // successful sign-in.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<android.view.View>(R.id.incognitoAdultBtn) != null }
        assertTrue(session.getString("access_token", "")!!.isNotEmpty())
        assertTrue(session.getString("id_token", "")!!.isNotEmpty())
        assertEquals("Ana Ferreyra", session.getString("name", ""))
        // Whatever is kept under "password" must not contain the typed text as it was entered.
        assertFalse(session.getString("password", "")!!.contains("lectura123"))
        // The sign-in starts a service with the ACTION_ACTIVATION action, read from the
        // application's shadow.
        assertEquals("ACTION_ACTIVATION", shadowOf(login.application).nextStartedService.action)

        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.incognitoAdultBtn).performClick()
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Building MainActivity from the queued intent and idling checks that it starts with the
        // new session and lays out its navigation view.
        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.findViewById(R.id.navigationView))
    }

    @Test
    fun signInAfterLeavingTheScreenAndComingBackReachesTheModeChoice() {
        ReplacementServer.ensureStarted()
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // e.g. the register screen opened from here and closed again
        controller.pause().stop().restart().start().resume()
        val login = controller.get()
        login.findViewById<EditText>(R.id.etEmail).setText("ana@example.com")
        login.findViewById<EditText>(R.id.etPassword).setText("lectura123")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<android.view.View>(R.id.incognitoAdultBtn) != null }
    }

    /**
     * Pumps the main looper every 20 ms until the condition holds or 10 seconds pass. The final
     * assert then fails with "timed out" if the condition never held. The sleep gives the server's
     * threads time to answer between idles.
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
