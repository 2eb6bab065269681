/*
 * Tests a download deep link carrying an isbn query parameter. When a user is signed in, it lands
 * on BookDetailFragment for that ISBN. When no one is signed in, it lands on the login screen. The
 * signed-out test first resolves the link against the app's manifest to confirm that MainActivity
 * receives it. It then starts the activity with that intent and waits for LoginActivity to be
 * started. Finally it sets the current book and opens the detail, where the play button leads to
 * registration.
 */
package com.evlalio.leamos.screens

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.evlalio.leamos.R
import com.evlalio.leamos.login.LoginActivity
import com.evlalio.leamos.login.RegisterActivity
import com.evlalio.leamos.models.User
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.NavigationUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity started with a download deep link opens the detail of its ISBN. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    @Test
    fun theDeepLinkOpensTheDetailOfItsIsbn() {
        // Besides isbn, the link carries a utm parameter, and the assertion below expects only the
        // isbn value to reach the current book.
        val main = signInToMain(Uri.parse("https://www.books.example/app_deeplink/download?isbn=9789870000042&utm=mail"))
        awaitUntil("the detail") { main.top() is BookDetailFragment }
        assertEquals("9789870000042", User.getCurrentBook()!!.isbn)
        val title = main.top().requireView().findViewById<TextView>(R.id.titleTextLbl)
        awaitUntil("the book's metadata") { title.text == "Poemas del sur" }
    }

    @Test
    fun loggedOutTheDeepLinkGoesToLoginAndTheDetailsPlayToRegister() {
        ReplacementServer.ensureStarted()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.books.example/app_deeplink/download?isbn=9789870000042"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // the manifest gives the link to the main screen
        val app = RuntimeEnvironment.getApplication()
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        var next: Intent? = null
        // The intent is captured inside the predicate because Robolectric's nextStartedActivity
        // removes it from the queue once it is read.
        awaitUntil("the login screen") { shadowOf(main).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)

        // The detail reads its book from User's current book, so that value is set before
        // showBookDetail is called.
        User.setCurrentBook(com.evlalio.leamos.models.Book().apply { isbn = "9789870000042" })
        NavigationUtils.showBookDetail(main, R.id.content_frame)
        awaitUntil("the detail") { main.top() is BookDetailFragment && main.top().view != null }
        main.top().requireView().findViewById<View>(R.id.playItemBtn).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
