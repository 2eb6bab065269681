/*
 * Runs Robolectric tests of kids mode, which is entered from the mode dialog after login, from the
 * profile button, or from the value the server reports through KidsUtils.checkKids. Each test
 * builds its own activity, drives it by clicks, and then checks SessionManager.shared.isKidsMode,
 * which home fragment is attached, and whether the library menu item is visible. The tests share
 * process-wide state: User's library, SessionManager and the server. That is why some tests start
 * with User.clearLibrary and why every test ends with signOut.
 */
package com.evlalio.leamos.library

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.HomeFragment
import com.evlalio.leamos.home.HomeKidsFragment
import com.evlalio.leamos.library.kids.LibraryKidsFragment
import com.evlalio.leamos.login.LoginActivity
import com.evlalio.leamos.models.User
import com.evlalio.leamos.profile.ProfileFragment
import com.evlalio.leamos.profile.kids.KidsUtils
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.screens.MainDemoActivity
import com.evlalio.leamos.screens.awaitUntil
import com.evlalio.leamos.screens.idleUntil
import com.evlalio.leamos.screens.serverGet
import com.evlalio.leamos.screens.signInOnScreen
import com.evlalio.leamos.screens.texts
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.SessionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/** Kids mode: entered from the mode dialog or the profile, it shows only kids' books and hides the library; leaving it asks the password. */
@RunWith(RobolectricTestRunner::class)
class KidsModeTest {

    /**
     * Signs out after each test so that the next test does not start with this test's signed-in
     * session.
     */
    @After
    fun close() = signOut()

    /**
     * Is true only while the bottom navigation's library item is visible; the tests use it to
     * check that kids mode hides the library entry.
     */
    private fun libraryShown(main: MainActivity) = main.findViewById<BottomNavigationView>(R.id.navigationView).menu.findItem(R.id.nav_library).isVisible

    @Test
    fun kidsChosenInTheModeDialogShowsOnlyKidsBooksAndNoLibrary() {
        // Empties the in-memory library so that User.getBooks reflects only what this login loads.
        User.clearLibrary()
        // The reader gets two ISBNs as loans; of these, only the kids' title may reach the kids
        // home.
        newReader("kids@example.com", loans = listOf("9789870003029", "9789870000028"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText("kids@example.com")
        login.findViewById<EditText>(R.id.etPassword).setText("clave789")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // Waits for the dialog that holds the kids button, because the login finishes
        // asynchronously.
        awaitUntil("the mode dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.incognitoKidsBtn) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.incognitoKidsBtn).performClick()

        // Builds MainActivity from the intent that LoginActivity started after the kids choice, so
        // it receives whatever extras the login passed on.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val rows = { main.supportFragmentManager.findFragmentByTag(HomeKidsFragment::class.simpleName)?.childFragmentManager
            ?.findFragmentByTag("KidsFragment")?.view?.findViewById<RecyclerView>(R.id.home_content) }
        // the kids' page (kids.json) and, of the user's two loans, only the kids' book
        assertTrue(idleUntil { rows()?.let { texts(it).containsAll(listOf("La luna y el farol", "Para chicos")) } == true })
        // Confirms that the non-kids loan is in the user's books, so its absence from the rows on
        // the next line comes from kids filtering and not from missing data.
        assertTrue(User.getBooks().any { it.title == "Cuentos de la huerta" })
        assertFalse(texts(rows()!!).contains("Cuentos de la huerta"))
        assertFalse(libraryShown(main))
    }

    @Test
    fun kidsModeFromTheProfileIsLeftOnlyWithTheAccountsPassword() {
        newReader("lock@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java, signInOnScreen("lock@example.com", "clave789")).setup().get()
        // Each call opens the profile again and waits until ProfileFragment is the top fragment,
        // then returns that fragment's view.
        val profile = {
            main.findViewById<View>(R.id.configProfileButton).performClick()
            idleUntil { main.supportFragmentManager.fragments.lastOrNull() is ProfileFragment }
            main.supportFragmentManager.fragments.last().requireView()
        }
        profile().findViewById<View>(R.id.profileKidsBtn).performClick()
        awaitUntil("kids mode") { SessionManager.shared.isKidsMode && main.supportFragmentManager.fragments.any { it is HomeKidsFragment } }
        assertFalse(libraryShown(main))

        // The profile opened in kids mode supplies the password field and the disable button.
        val turnOff = profile()
        // This password differs from the one used to sign in.
        turnOff.findViewById<EditText>(R.id.passwordEdit).setText("otra-clave")
        turnOff.findViewById<View>(R.id.disableKidModeBtn).performClick()
        // The result of the wait is discarded; it only gives the turn-off attempt time to run. The
        // assertion below checks that the wrong password left kids mode on.
        idleUntil { !SessionManager.shared.isKidsMode }
        assertTrue(SessionManager.shared.isKidsMode)
        assertFalse(libraryShown(main))

        turnOff.findViewById<EditText>(R.id.passwordEdit).setText("clave789")
        turnOff.findViewById<View>(R.id.disableKidModeBtn).performClick()
        awaitUntil("adult mode") { !SessionManager.shared.isKidsMode && main.supportFragmentManager.fragments.any { it is HomeFragment } }
        assertTrue(libraryShown(main))
    }

    @Test
    fun theKidsModeTheServerReportsIsAppliedAndAnnounced() {
        newReader("server@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java, signInOnScreen("server@example.com", "clave789")).setup().get()
        // Sets the kids flag on the server, and checkKids then reads it and applies it to the
        // session and the home screen; setting it back to 0 below reverses the change.
        serverGet("v1/kids?set=1")
        KidsUtils.checkKids(main)
        awaitUntil("kids mode") { SessionManager.shared.isKidsMode && main.supportFragmentManager.fragments.any { it is HomeKidsFragment } }
        serverGet("v1/kids?set=0")
        KidsUtils.checkKids(main)
        awaitUntil("adult mode") { !SessionManager.shared.isKidsMode && main.supportFragmentManager.fragments.any { it is HomeFragment } }
    }

    @Test
    fun aGuestInKidsModeOfflineFindsTheKidsLibraryWithItsRegisterPrompt() {
        ReplacementServer.ensureStarted()
        // No one signs in here, so the session must be initialized before kids mode can be set
        // directly.
        SessionManager.shared.initialize(RuntimeEnvironment.getApplication())
        SessionManager.shared.isKidsMode = true
        val demo = Robolectric.buildActivity(MainDemoActivity::class.java).setup().get()
        assertTrue(idleUntil { demo.supportFragmentManager.fragments.any { it is HomeKidsFragment && it.isVisible } })
        // Marks the Wi-Fi network as disconnected, which makes the library open with the app
        // offline.
        shadowOf(demo.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        demo.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nav_search
        // Gives the search tab switch a chance to settle before the library button inside it is
        // clicked.
        idleUntil { true }
        demo.findViewById<View>(R.id.btnLibrary).performClick()
        assertTrue(idleUntil { demo.supportFragmentManager.fragments.any { it is LibraryKidsFragment && it.isVisible } })
        // With no user and no network, the kids library frame shows the kids registration text
        // instead of books.
        assertTrue(texts(demo.findViewById(R.id.noBooksKidsFrame)).contains(demo.getString(R.string.lib_register_kids)))
    }
}
