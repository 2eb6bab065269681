package com.evlalio.leamos.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evlalio.leamos.utils.SessionManager
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Idles the main looper at least once and until the condition holds (at most 10 s); returns it. */
fun idleUntil(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    return false
}

/**
 * Waits (idling the main looper, at most 10 s) until, for a few polls in a row, no other thread runs the
 * Cognito SDK or the app's code that may start it: the SDK can't wipe its datasets on sign-out under a
 * running sync.
 */
fun awaitCognitoIdle() {
    var quiet = 0
    idleUntil {
        val busy = Thread.getAllStackTraces().any { (thread, stack) ->
            thread != Thread.currentThread() && stack.any { it.className.startsWith("com.amazonaws.") ||
                it.className.startsWith("com.evlalio.leamos.") && !it.className.startsWith("com.evlalio.leamos.server.") }
        }
        quiet = if (busy) 0 else quiet + 1
        quiet >= 5
    }
}

/** The texts of the shown text views under the view. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Signs in at the server (POST /v1/login) and keeps the tokens as LoginActivity stores them. */
fun signIn(email: String = "ana@example.com", password: String = "lectura123") {
    val connection = URL("http://127.0.0.1:8089/v1/login?application=leamos").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write(JSONObject().put("email", email).put("password", password).toString().toByteArray()) }
    val body = JSONObject(connection.inputStream.bufferedReader().readText())
    SessionManager.shared.apply {
        if (!isInit) initialize(RuntimeEnvironment.getApplication())
        idToken = body.getString("access_token")
        accessToken = body.getString("id_token")
        userEmail = email
        userPassword = password
    }
}
