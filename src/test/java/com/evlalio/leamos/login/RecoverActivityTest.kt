/*
 * Opens the recover screen from the login screen's forgotten-password link and posts an email to
 * the replacement server. It then checks the success toast and the final message naming that
 * email. The test sends a second time through the "didn't receive" link, and the last button
 * returns to the login screen. ShadowToast is reset between the two sends, so the second wait can
 * only see the new toast.
 */
package com.evlalio.leamos.login

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evlalio.leamos.R
import com.evlalio.leamos.server.ReplacementServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Recover a password from the login screen's link: the email is posted and the final page shown. */
@RunWith(RobolectricTestRunner::class)
class RecoverActivityTest {

    @Test
    fun recoverPostsTheEmailAndShowsTheFinalPage() {
        ReplacementServer.ensureStarted()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.forget_password).performClick()
        val recover = Robolectric.buildActivity(RecoverActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // Idling lets the recover screen finish its setup before its fields are filled.
        shadowOf(Looper.getMainLooper()).idle()

        recover.findViewById<EditText>(R.id.etEmail).setText("ana@example.com")
        recover.findViewById<Button>(R.id.btnForgotPass).performClick()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(recover.getString(R.string.tv_password_recover_ok), ShadowToast.getTextOfLatestToast())
        // The final page's message must contain the email that was posted.
        assertTrue(recover.findViewById<TextView>(R.id.pswdRequiredMessage).text.contains("ana@example.com"))

        // Without the reset, the first toast would satisfy the next wait at once.
        ShadowToast.reset()
        recover.findViewById<TextView>(R.id.dontReceive).performClick()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(recover.getString(R.string.tv_password_recover_ok), ShadowToast.getTextOfLatestToast())

        recover.findViewById<Button>(R.id.btnGotoEmail).performClick()
        // The go-to-email button leads back to LoginActivity, read from the queued intent.
        assertEquals(LoginActivity::class.java.name, shadowOf(recover).nextStartedActivity.component!!.className)
    }

    /**
     * The same wait as in the login test: the looper is idled every 20 ms for at most 10 seconds.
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
