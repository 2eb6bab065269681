/*
 * Runs Robolectric tests of the library tab: the logged-out register prompt, the books and audio
 * reading lists built from the user's loans, the finished list built from data stored in the
 * device's Cognito datasets, and the favourites list. Each test signs in or creates a reader,
 * builds MainActivity, switches the bottom navigation to the library, and then reads the ViewPager
 * pages through the pager adapter. The last test restarts the activity and clears the in-memory
 * library, so the lists have to be rebuilt from stored state.
 */
package com.evlalio.leamos.library

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.AudioOrBookItem
import com.evlalio.leamos.library.adapters.LibraryBooksAdapter
import com.evlalio.leamos.login.RegisterActivity
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.screens.MainDemoActivity
import com.evlalio.leamos.screens.awaitCognitoIdle
import com.evlalio.leamos.screens.idleUntil
import com.evlalio.leamos.screens.signIn
import com.evlalio.leamos.screens.texts
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager
import com.evlalio.leamos.utils.Network.BookDownloadManager
import com.evlalio.leamos.utils.SessionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The library tab: the reading lists (books, audio) of the user's links, the finished books kept on the device, the favourites. */
@RunWith(RobolectricTestRunner::class)
class LibraryTabsTest {

    /**
     * Signs out after each test so that the next test starts without this session.
     */
    @After
    fun close() = signOut()

    /** Adds a favourite on the server, as User.addFavourite posts it. */
    private fun favourite(isbn: String) =
        assertEquals(200, serverPost("v1/favorites", JSONObject().put("isbn", isbn).put("type_id", "1")))

    /** The view of the library's reading tab (0 books, 1 audio). */
    private fun page(pager: ViewPager, tab: Int) = (pager.adapter!!.instantiateItem(pager, tab) as ReadingBooksFragment).requireView()

    /**
     * Switches the bottom navigation to the given item and lets the fragment change settle before
     * the caller reads views.
     */
    private fun select(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = id
        idleUntil { true }
    }

    @Test
    fun loggedOutTheLibraryAsksToRegister() {
        ReplacementServer.ensureStarted()
        val demo = Robolectric.buildActivity(MainDemoActivity::class.java).setup().get()
        demo.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nav_library
        assertTrue(idleUntil { demo.supportFragmentManager.fragments.any { it is LibraryPagerFragment && it.childFragmentManager.fragments.any { f -> f is NoBooksFragment && f.isVisible } } })
        // While logged out, the pager stays hidden and NoBooksFragment takes its place.
        assertEquals(View.GONE, demo.findViewById<View>(R.id.pagerLibrary).visibility)
        assertTrue(texts(demo.findViewById(R.id.noBooksFrame)).contains(demo.getString(R.string.lib_register)))
        demo.findViewById<Button>(R.id.btnRegister).performClick()
        // Clicking the register button must start RegisterActivity; the class name of the next
        // started intent's component is compared.
        assertEquals(RegisterActivity::class.java.name, shadowOf(demo).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachTabListsTheLinksTheFinishedBooksOnTheDeviceAndTheFavourites() {
        ReplacementServer.ensureStarted()
        User.clearLibrary()
        signIn()
        // The favourite is posted to the server before MainActivity is built, so the saved list
        // can only show it if the app loads favourites from the server.
        favourite("9789870000042")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the device keeps a book opened more than 61 days ago (lastOpenBooks) with its data (bookStatus)
        assertTrue(idleUntil { CognitoSyncClientManager.isInit() && User.getBooks().any { it.isbn == "9789870000011" } })
        val old = User.getBookByIsbn("9789870000011")!!
        // Stores the book's full data under its ISBN in the bookStatus dataset.
        CognitoSyncClientManager.getInstance().openOrCreateDataset("bookStatus").put(old.isbn, Gson().toJson(old))
        // The open time is 70 days back: 70 × 24 × 3600 × 1000 = 6,048,000,000 ms. That exceeds
        // Int's range, so the 70L makes the product a Long.
        CognitoSyncClientManager.getInstance().openOrCreateDataset("lastOpenBooks")
            .put(old.isbn, Gson().toJson(MyBook(old.isbn!!, false, false, Date().time - 70L * 24 * 3600 * 1000)))

        select(activity, R.id.nav_library)
        val pager = activity.findViewById<ViewPager>(R.id.pagerLibrary)
        // Shadows the page helper with the pager fixed, so that a page is fetched by index alone.
        val page = { i: Int -> page(pager, i) }
        // books: ana's e-book, not her audiobook nor her kids' book; audio: her audiobook
        assertTrue(idleUntil { texts(page(0).findViewById(R.id.itemsRecycler)).contains("El faro del sur") })
        // Checks every text on page 0, not only its list, so that the audiobook and the kids'
        // title appear nowhere on the books tab.
        assertFalse(texts(page(0)).any { it == "Dos capítulos" || it == "El gato que quería volar" })
        pager.currentItem = 1
        assertTrue(idleUntil { texts(page(1).findViewById(R.id.itemsRecycler)).contains("Dos capítulos") })

        pager.currentItem = 0
        page(0).findViewById<View>(R.id.finishedBooksBtn).performClick()
        // The finished list opens as a new top fragment of the activity, which is why the recycler
        // is read from the last fragment.
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.lastOrNull() is FinishedBooksFragment })
        val finished = activity.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.optionLibraryRecycler)
        assertTrue(idleUntil { texts(finished).contains("El faro del sur") })

        // Returns to the library first so that the saved button on page 0 can be reached.
        activity.findViewById<View>(R.id.backToLibraryBtn).performClick()
        page(0).findViewById<View>(R.id.savedBooksBtn).performClick()
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.lastOrNull() is SavedBooksFragment })
        val saved = activity.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.optionLibraryRecycler)
        assertTrue(idleUntil { texts(saved).contains("Poemas del sur") })
        // Only the one favourite posted above may be listed.
        assertEquals(1, (saved.adapter as LibraryBooksAdapter).itemCount)
    }

    @Test
    fun aBookOpenedButNeverPlayedKeepsItsTitleAndItsTabAfterARestart() {
        val audio = "9789870001025"
        User.clearLibrary()
        newReader("opened@example.com", loans = listOf(audio))
        var main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(idleUntil { User.getBookByIsbn(audio) != null })
        // opened from a card (type "audio", no format), and the player never got that far
        BookDownloadManager.getInstance().resolve(Book(AudioOrBookItem(202, audio, "Voces del puerto", "", "", "", "audio")))
        main.pause().stop().destroy()
        // Waits for Cognito sync to finish before the in-memory library is cleared, so the restart
        // can only rely on what was stored.
        awaitCognitoIdle()
        User.clearLibrary()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        select(main.get(), R.id.nav_library)
        val pager = main.get().findViewById<ViewPager>(R.id.pagerLibrary)
        pager.currentItem = 1
        assertTrue(idleUntil { texts(page(pager, 1).findViewById(R.id.itemsRecycler)).contains("Voces del puerto") })
        pager.currentItem = 0
        // The books tab must be empty; a missing adapter counts as zero items.
        assertEquals(0, page(pager, 0).findViewById<RecyclerView>(R.id.itemsRecycler).adapter?.itemCount ?: 0)
    }
}
