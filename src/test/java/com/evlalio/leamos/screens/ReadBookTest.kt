package com.evlalio.leamos.screens

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.evlalio.leamos.R
import com.evlalio.leamos.alarms.MyReceiver
import com.evlalio.leamos.components.menus.ReadingMenu
import com.evlalio.leamos.library.serverPost
import com.evlalio.leamos.login.LoginService
import com.evlalio.leamos.login.UserSignIn
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.profile.ProfileManager
import com.evlalio.leamos.reader.ReaderActivity
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.Network.BookDownloadManager
import com.evlalio.leamos.utils.Network.UrlsFactory
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.SessionManager
import com.google.gson.Gson
import com.rennevio.gvreader.GVReaderService
import com.rennevio.gvreader.entities.Settings
import com.rennevio.gvreader.rmsdk.RMSDKRenderer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.net.URL
import java.time.Duration
import com.rennevio.gvreader.entities.Book as ReaderBook

/** Read, reloan and return an e-book: from MainActivity's read action to the reader, with the DRM stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReadBookTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var main: ActivityController<MainActivity>
    var service: Service? = null

    /** The reader's service as the platform runs it: each ordered broadcast is delivered before it sends the next. */
    class Service(base: Context) : GVReaderService() {
        init { attachBaseContext(base) }
        fun handle(intent: Intent) = onHandleIntent(intent)
        override fun sendOrderedBroadcast(intent: Intent, receiverPermission: String?) {
            super.sendOrderedBroadcast(intent, receiverPermission)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Signs in with POST /v1/login and keeps the session as LoginActivity does. */
    fun signIn(email: String, password: String) {
        val r = RetrofitClient().getRetrofitInstanceCustomer("Auto").create(LoginService::class.java)
            .signIn(UserSignIn(email, password))!!.execute().body()!!
        User.clearLibrary()
        SessionManager.shared.apply {
            initialize(app)
            idToken = r.accessToken
            accessToken = r.idToken
            userEmail = email
            userPassword = password
        }
    }

    /** Idles the main looper (moving its clock on if asked) and runs the started services, as the platform would, until cond. */
    fun waitFor(what: String, advance: Boolean = true, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            assertTrue("timeout: $what", System.currentTimeMillis() < end)
            if (advance) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) else shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { (service ?: Service(app).also { service = it }).handle(it) }
            Thread.sleep(20)
        }
    }

    /** Signs in and opens MainActivity with the intent, until the user's library holds the book. */
    fun openMain(email: String, password: String, isbn: String, intent: Intent = Intent(app, MainActivity::class.java)) {
        ReplacementServer.ensureStarted()
        signIn(email, password)
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor("library", advance = false) { User.getBooks().any { it.isbn == isbn } }
    }

    /** MainActivity's read action (a notification's "read" with bookIsbn) up to the reader's launch; gives the book file. */
    fun readAction(email: String, password: String, isbn: String): File {
        openMain(email, password, isbn, Intent(app, MainActivity::class.java).setAction(MyReceiver.MyActions.read.toString()).putExtra("bookIsbn", isbn))
        return reader()
    }

    fun reader(): File {
        var started: Intent? = null
        waitFor("reader") {
            started = shadowOf(main.get()).nextStartedActivity?.takeIf { it.component?.className == ReaderActivity::class.java.name }
            started != null
        }
        val book = Gson().fromJson(started!!.getStringExtra("PARAM_BOOK_JSON"), ReaderBook::class.java)
        return File(book.path)
    }

    /** The book's detail as a list opens it (the metadata kept, or a book of the isbn), and its "Leer ahora", up to the reader's launch. */
    fun readFromDetail(isbn: String): File {
        User.setCurrentBook(User.getMetadataByBookIsbn(isbn) ?: Book().apply { this.isbn = isbn })
        NavigationUtils.showBookDetail(main.get(), R.id.content_frame)
        waitFor("the detail") { (main.get().top() as? BookDetailFragment)?.view != null && User.getMetadataByBookIsbn(isbn) != null }
        main.get().top().requireView().findViewById<View>(R.id.playItemBtn).performClick()
        return reader()
    }

    fun serverLibrary(token: String = SessionManager.shared.accessToken): JSONObject {
        val c = URL(UrlsFactory.getLibraryUrl()).openConnection()
        c.setRequestProperty("Authorization", token)
        return JSONObject(c.getInputStream().bufferedReader().readText())
    }

    @After
    fun close() {
        runCatching { main.pause().stop().destroy() }
    }

    @Test
    fun readingALibraryBookDownloadsFulfilsAndOpensIt_andReadingItAgainOpensAtOnce() {
        val file = readAction("ana@example.com", "lectura123", "9789870000011")
        assertTrue(file.length() > 0)
        assertEquals("epub", file.extension)
        assertTrue(File(User.getBookByIsbn("9789870000011")!!.downloadPath).exists())
        // a loan of the user's links is no sample (at a sample's last page the reader offers the subscription)
        assertFalse(User.getBookByIsbn("9789870000011")!!.isSample())

        BookDownloadManager.getInstance().resolve(User.getBookByIsbn("9789870000011")!!)
        val again = shadowOf(main.get()).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, again.component!!.className)
        assertTrue(again.getStringExtra("PARAM_BOOK_JSON")!!.contains(file.name))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun anExpiredLoanIsLoanedAgainAndOpens() {
        val isbn = "9789870000028"
        val file = readAction("bruno@example.com", "clave456", isbn)
        assertTrue(file.length() > 0)
        val items = serverLibrary().getJSONArray("items")
        val loans = (0 until items.length()).map { items.getJSONObject(it) }.filter { it.getString("item_upc") == isbn }
        assertEquals(listOf("1", "0"), loans.map { it.getString("expired") })
        assertEquals(loans[1].getString("link"), User.getBookByIsbn(isbn)!!.getLink())
    }

    @Test
    fun returningABookTakesItFromTheServerLibraryAndTheDevice() {
        val isbn = "9789870003012"
        val file = readAction("ana@example.com", "lectura123", isbn)
        val book = User.getBookByIsbn(isbn)!!
        // The reader hands on the DRM loan id of the opened book (AnalyticsReceiver, type 17)
        book.loanId = RMSDKRenderer(Settings("p", "v", ReaderBook(file.path), ArrayList()), app, null, 0).loanId
        val menu = ReadingMenu()
        menu.create(main.get())
        menu.showForItem(book, main.get().window.decorView)
        menu.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.nav_return))

        fun onServer() = serverLibrary().getJSONArray("items").let { items -> (0 until items.length()).count { items.getJSONObject(it).getString("item_upc") == isbn } }
        waitFor("return") { User.getBookByIsbn(isbn) == null && onServer() == 0 }
        assertFalse(file.exists())
        assertNotEquals(0, serverLibrary().getJSONArray("items").length())
        // nor is it among the recently opened (kids') books, from which a books' sync rebuilds the library
        waitFor("the record gone") { MyBook.getLastTwoMonthBooks(true).none { it.id == isbn } }
    }

    @Test
    fun theNextUserOfTheDeviceReadsABookOnALoanOfHisOwn() {
        val isbn = "9789870000011"
        openMain("ana@example.com", "lectura123", isbn)
        readFromDetail(isbn)
        val ana = SessionManager.shared.accessToken
        val anasLibrary = serverLibrary(ana).toString()
        // "Cerrar sesión", and another user signs in on the login screen without the app being closed
        ProfileManager(main.get()).closeSession()
        main.pause().stop().destroy()
        serverPost("v1/register?application=leamos", JSONObject().put("name", "Lía").put("email", "lia@example.com").put("password", "clave789"))
        main = Robolectric.buildActivity(MainActivity::class.java, signInOnScreen("lia@example.com", "clave789")).setup()
        assertTrue(readFromDetail(isbn).length() > 0)
        assertTrue(serverLibrary().toString().contains(isbn))
        assertEquals(anasLibrary, serverLibrary(ana).toString())
    }
}
