package com.evlalio.leamos.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.models.User
import com.evlalio.leamos.screens.awaitCognitoIdle
import com.evlalio.leamos.screens.signIn
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.SessionManager
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.net.HttpURLConnection
import java.net.URL

/** A POST to the replacement server with the session's token; gives the status. */
fun serverPost(path: String, body: JSONObject): Int {
    val c = URL("http://127.0.0.1:8089/$path").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", SessionManager.shared.accessToken)
    c.outputStream.use { it.write(body.toString().toByteArray()) }
    return c.responseCode
}

/** A new account of its own on the server (its loans and favourites touch no other test), signed in. */
fun newReader(email: String, loans: List<String> = emptyList(), favourites: List<String> = emptyList()) {
    ReplacementServer.ensureStarted()
    assertTrue(serverPost("v1/register?application=leamos", JSONObject().put("name", "Lía").put("email", email).put("password", "clave789")) == 200)
    signIn(email, "clave789")
    loans.forEach { serverPost("v1/loans", JSONObject().put("isbn", it)) }
    favourites.forEach { serverPost("v1/favorites", JSONObject().put("isbn", it).put("type_id", "1")) }
}

/** Opens the item menu of the list's row (LibraryBooksAdapter) and clicks the menu item. */
fun clickMenu(list: RecyclerView, row: Int, item: Int) {
    list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.menuOptionItem).performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
}

/** Signs out as the profile does (the device's Cognito data wiped) and empties the user's library, so no other test sees them. */
fun signOut() {
    awaitCognitoIdle()
    SessionManager.shared.closeSession()
    User.clearLibrary()
}
