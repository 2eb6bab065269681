package com.evlalio.leamos.library

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evlalio.leamos.R
import com.evlalio.leamos.home.HomeFragment
import com.evlalio.leamos.home.modules.books.BooksFragment
import com.evlalio.leamos.library.adapters.LibraryBooksAdapter
import com.evlalio.leamos.models.Feedback
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.screens.awaitCognitoIdle
import com.evlalio.leamos.screens.idleUntil
import com.evlalio.leamos.screens.serverGet
import com.evlalio.leamos.screens.signIn
import com.evlalio.leamos.screens.texts
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The item menus of the library's lists: share, mark as finished, remove from the finished, remove a favourite, return. */
@RunWith(RobolectricTestRunner::class)
class LibraryMenusTest {

    @After
    fun close() = signOut()

    private lateinit var main: ActivityController<MainActivity>

    /** A new main screen: once the user's two books are there, what [home] checks on the home, then the library. */
    private fun library(home: (MainActivity) -> Unit = {}): Pair<MainActivity, ViewPager> {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        assertTrue(idleUntil { User.getBooks().size == 2 })
        home(activity)
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nav_library
        idleUntil { true }
        return activity to activity.findViewById(R.id.pagerLibrary)
    }

    /** The tab's reading list, as a list (LibraryBooksAdapter with the reading menu). */
    private fun reading(pager: ViewPager, tab: Int): View {
        pager.currentItem = tab
        val page = (pager.adapter!!.instantiateItem(pager, tab) as ReadingBooksFragment).requireView()
        page.findViewById<View>(R.id.listTypeBtn).performClick()
        idleUntil { true }
        return page
    }

    private fun option(activity: MainActivity, button: View): RecyclerView {
        button.performClick()
        idleUntil { true }
        return activity.supportFragmentManager.fragments.last().requireView().findViewById(R.id.optionLibraryRecycler)
    }

    private fun isbns(list: RecyclerView) = (list.adapter as LibraryBooksAdapter?)?.dataset.orEmpty().map { it.isbn }

    @Test
    fun readingMenuSharesMarksFinishedAndReturns() {
        val ebook = "9789870000042"
        val audio = "9789870001025"
        User.clearLibrary()
        newReader("menus@example.com", loans = listOf(ebook, audio))
        var (activity, pager) = library()
        val books = reading(pager, 0).findViewById<RecyclerView>(R.id.itemsRecycler)
        assertTrue(idleUntil { texts(books).contains("Poemas del sur") })

        clickMenu(books, 0, R.id.nav_share)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/book/$ebook"))

        // marked as finished: dated back 61 days on the device, each in the finished list of its own tab
        clickMenu(books, 0, R.id.nav_mark_finished)
        // in the same session the home's finished list has it, with its title and cover
        assertTrue(idleUntil { User.finished.filter { it.image != null }.map { it.title } == listOf("Poemas del sur") })
        val audios = reading(pager, 1).findViewById<RecyclerView>(R.id.itemsRecycler)
        assertTrue(idleUntil { texts(audios).contains("Voces del puerto") })
        clickMenu(audios, 0, R.id.nav_mark_finished)
        assertTrue(idleUntil { MyBook.getMyFinishedBooks().map { it.id }.containsAll(listOf(ebook, audio)) })
        val finishedAudio = isbns(option(activity, reading(pager, 1).findViewById(R.id.finishedBooksBtn)))
        activity.findViewById<View>(R.id.backToLibraryBtn).performClick()
        val finishedBooks = isbns(option(activity, reading(pager, 0).findViewById(R.id.finishedBooksBtn)))
        activity.findViewById<View>(R.id.backToLibraryBtn).performClick()
        assertTrue(audio in finishedAudio && ebook !in finishedAudio)
        assertTrue(ebook in finishedBooks && audio !in finishedBooks)

        // after closing the session and signing in again (a new main screen, the memory and the device's data gone), the home's "my books" row lists the e-book as finished
        main.pause().stop().destroy()
        signOut()
        signIn("menus@example.com", "clave789")
        pager = library { home ->
            val row = { home.supportFragmentManager.findFragmentByTag(HomeFragment::class.simpleName)?.childFragmentManager?.findFragmentByTag(BooksFragment::class.simpleName)
                ?.view?.findViewById<RecyclerView>(R.id.home_content)?.findViewHolderForAdapterPosition(0)?.itemView?.takeIf { it.findViewById<View>(R.id.finishedButton) != null } }
            assertTrue(idleUntil {
                row()?.findViewById<View>(R.id.finishedButton)?.performClick()
                row()?.findViewById<RecyclerView>(R.id.section_content_myebooks)?.adapter?.itemCount == 1 })
            assertEquals(listOf("Poemas del sur"), User.finished.filter { !it.isAudiobook }.map { it.title })
        }.second

        // returned: the audiobook leaves the user's library
        val audios2 = reading(pager, 1).findViewById<RecyclerView>(R.id.itemsRecycler)
        clickMenu(audios2, isbns(audios2).indexOf(audio), R.id.nav_return)
        assertEquals(null, User.getBookByIsbn(audio))
        // a returned e-book leaves the tab's list when the app is shown again
        val books2 = reading(pager, 0).findViewById<RecyclerView>(R.id.itemsRecycler)
        clickMenu(books2, isbns(books2).indexOf(ebook), R.id.nav_return)
        assertTrue(idleUntil { User.getBookByIsbn(ebook) == null })
        // the return feedback sent carries the return alone, not the finish marked before
        assertEquals(listOf(null, "0"), Feedback.getFeedback().let { listOf(it.feedbackValue, it.returnError) })
        // both stay in the finished lists
        awaitCognitoIdle()
        assertTrue(MyBook.getMyFinishedBooks().map { it.id }.containsAll(listOf(ebook, audio)))
        main.pause().stop().start().resume()
        assertTrue(ebook !in isbns(reading(pager, 0).findViewById(R.id.itemsRecycler)))
    }

    @Test
    fun removingAFinishedBookOrAFavouriteTakesItOffItsList() {
        val ebook = "9789870000059"
        User.clearLibrary()
        newReader("removes@example.com", loans = listOf(ebook, "9789870001018"), favourites = listOf("9789870000035"))
        val (activity, pager) = library()
        val books = reading(pager, 0)
        val list = books.findViewById<RecyclerView>(R.id.itemsRecycler)
        assertTrue(idleUntil { list.adapter!!.itemCount == 1 })
        clickMenu(list, 0, R.id.nav_mark_finished)
        assertTrue(idleUntil { MyBook.getMyFinishedBooks().any { it.id == ebook } })

        val finished = option(activity, books.findViewById(R.id.finishedBooksBtn))
        val rows = isbns(finished).size
        clickMenu(finished, isbns(finished).indexOf(ebook), R.id.nav_remove_from_finished)
        assertTrue(idleUntil { finished.childCount == rows - 1 && MyBook.getMyFinishedBooks().none { it.id == ebook } })
        activity.findViewById<View>(R.id.backToLibraryBtn).performClick()

        val saved = option(activity, books.findViewById(R.id.savedBooksBtn))
        assertTrue(idleUntil { texts(saved).contains("La casa de los vientos") })
        clickMenu(saved, 0, R.id.nav_remove_from_favs)
        assertTrue(idleUntil { saved.childCount == 0 && User.getFavourites().isEmpty() })
        assertEquals("[]", org.json.JSONObject(serverGet("v1/favorites")).getJSONArray("favorites").toString())
    }
}
