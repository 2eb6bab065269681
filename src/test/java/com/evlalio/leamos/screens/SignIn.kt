package com.evlalio.leamos.screens

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.evlalio.leamos.R
import com.evlalio.leamos.login.LoginActivity
import com.evlalio.leamos.server.ReplacementServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Idles the main looper until the condition holds (up to 10 s). */
fun awaitUntil(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Signs in on the login screen, chooses the adult mode and opens MainActivity with the intent it starts. */
fun signInToMain(data: android.net.Uri? = null): MainActivity {
    val main = signInOnScreen().setData(data)
    return Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
}

/** Signs in on the login screen (POST /v1/login) and chooses the adult mode: the intent it starts. */
fun signInOnScreen(email: String = "ana@example.com", password: String = "lectura123"): android.content.Intent {
    ReplacementServer.ensureStarted()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etEmail).setText(email)
    login.findViewById<EditText>(R.id.etPassword).setText(password)
    login.findViewById<View>(R.id.btnLogin).performClick()
    awaitUntil("the mode dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.incognitoAdultBtn) != null }
    ShadowDialog.getLatestDialog().findViewById<ImageButton>(R.id.incognitoAdultBtn).performClick()
    return shadowOf(login).nextStartedActivity
}

/** The texts of the visible text views under the view. */
fun shownTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString().trim()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The fragment shown last in the activity's content frame. */
fun AppCompatActivity.top() = supportFragmentManager.fragments.last()

/** A GET of the replacement server with the session's token, as the app sends it. */
fun serverGet(path: String): String {
    val url = java.net.URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + path)
    val connection = url.openConnection() as java.net.HttpURLConnection
    connection.setRequestProperty("Authorization", com.evlalio.leamos.utils.SessionManager.shared.accessToken)
    return connection.inputStream.bufferedReader().readText()
}
