/*
 * Drives the guest search tab of MainDemoActivity against the replacement server and checks what
 * the screens hold. Each test starts from openSearchTab. type sets the query text and moves the
 * main looper's clock 400 ms. results also sends the editor's done action and waits for the single
 * SearchResultFragment. tab selects a result tab and returns its list. Titles are read from the
 * adapters' datasets rather than from drawn views. The back-navigation tests let late server
 * answers arrive after the results close, to check that those answers leave the previous screen as
 * it was.
 */
package com.evlalio.leamos.search

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.evlalio.leamos.R
import com.evlalio.leamos.components.SectionCircledAdapter
import com.evlalio.leamos.screens.MainDemoActivity
import com.evlalio.leamos.search.adapter.SearchAdapter
import com.evlalio.leamos.search.adapter.SearchItemAdapter
import com.evlalio.leamos.search.core.interfaces.SearchContract
import com.evlalio.leamos.server.ReplacementServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import com.evlalio.leamos.screens.awaitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Text search from the guest's search tab: typeahead, the result tabs and paging (catalogue: data/content.json). */
@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    /**
     * Kept beside the activity so comingBackToTheAppKeepsTheResultsOnce can run the activity
     * through pause, stop, restart and resume.
     */
    private lateinit var controller: ActivityController<MainDemoActivity>
    private lateinit var activity: MainDemoActivity

    @Before
    fun openSearchTab() {
        ReplacementServer.ensureStarted()
        controller = Robolectric.buildActivity(MainDemoActivity::class.java).setup()
        activity = controller.get()
        // Selecting the bottom navigation item opens the search tab; the idle that follows runs
        // its fragment transaction, so the tab's views exist before any test looks them up.
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nav_search
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(text: String) {
        activity.findViewById<EditText>(R.id.textToSearch).setText(text)
        // The 400 ms of looper time let the work scheduled by the text change run; the
        // three-letter test relies on a four-letter query reaching getBooks within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun results(text: String): View {
        type(text)
        activity.findViewById<EditText>(R.id.textToSearch).onEditorAction(EditorInfo.IME_ACTION_DONE)
        awaitUntil { activity.supportFragmentManager.fragments.any { it is SearchResultFragment } }
        // single() fails the test if the done action left more than one results fragment.
        return activity.supportFragmentManager.fragments.filterIsInstance<SearchResultFragment>().single().requireView()
    }

    /**
     * Reads the adapter's dataset, so it also gives titles of items that are not bound to a view;
     * each item's source() is asserted non-null.
     */
    private fun titles(list: RecyclerView) = (list.adapter as SearchAdapter).myDataset.map { it.source()!!.title }

    private fun tab(view: View, index: Int): RecyclerView {
        // The selection takes effect only after the idle has run it on the looper, and then the
        // view's searchRecyclerView is looked up again.
        view.findViewById<TabLayout>(R.id.tabSearchMenu).getTabAt(index)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        return view.findViewById(R.id.searchRecyclerView)
    }

    @Test
    fun searchFindsTheCataloguesMatchingBooksAndNoOthers() {
        val view = results("Lucía Paz")
        val content = view.findViewById<LinearLayout>(R.id.searchContentView)
        // This query gives three sections: the first two are read as title lists, and the third
        // holds the authors.
        awaitUntil { content.childCount == 3 }
        val sections = (0 until content.childCount).map { content.getChildAt(it).findViewById<RecyclerView>(R.id.sectionContainer) }
        assertEquals(listOf("La casa de los vientos", "La luna y el farol"), titles(sections[0]))
        assertEquals(listOf("Dos capítulos"), titles(sections[1]))
        val authors = sections[2].adapter as SectionCircledAdapter
        assertEquals(1, authors.itemCount)
        // The authors' holder is created and bound by hand, so its name is read without the
        // section having laid out any view.
        val holder = authors.onCreateViewHolder(sections[2], 0).also { authors.onBindViewHolder(it, 0) }
        assertEquals("Lucía Paz", holder.name.text.toString())
    }

    @Test
    fun theBooksTabHoldsOnlyTextItems() {
        val view = results("Julián Prado")
        // At least two sections must have arrived before a tab is chosen; tab 1 must list only
        // text items, and tabs 2 and 3 are checked by title and by item count.
        awaitUntil { view.findViewById<LinearLayout>(R.id.searchContentView).childCount >= 2 }
        val books = tab(view, 1)
        assertEquals(listOf("Cuentos de la huerta"), titles(books))
        assertTrue((books.adapter as SearchAdapter).myDataset.all { it.source()!!.mediaType == "text" })
        assertEquals(listOf("Voces del puerto"), titles(tab(view, 2)))
        assertEquals(1, tab(view, 3).adapter!!.itemCount)
    }

    @Test
    fun scrollingLoadsTheNextPage() {
        val view = results("Crónica")
        awaitUntil { view.findViewById<LinearLayout>(R.id.searchContentView).childCount >= 1 }
        val books = tab(view, 1)
        // The first page holds 20 items; scrolling to the last one, position 19, makes the list
        // request the next page, which adds one item. The 21 distinct titles show that no
        // first-page item was added again.
        assertEquals(20, books.adapter!!.itemCount)
        books.scrollToPosition(19)
        awaitUntil { books.adapter!!.itemCount == 21 }
        assertEquals(21, titles(books).toSet().size)
    }

    @Test
    fun leavingTheResultsWhileTheNextPageLoadsKeepsThePreviousScreen() {
        val view = results("Crónica")
        awaitUntil { view.findViewById<LinearLayout>(R.id.searchContentView).childCount >= 1 }
        // Scrolling to position 19 sends the next page's request, and back is pressed before its
        // answer. The sleep and idle then deliver that answer to the closed results, which must
        // neither reopen nor hide the search field.
        tab(view, 1).scrollToPosition(19)
        shadowOf(Looper.getMainLooper()).idle()
        activity.onBackPressedDispatcher.onBackPressed()
        // the next page's answer reaches the closed results
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is SearchResultFragment })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textToSearch).visibility)
    }

    @Test
    fun leavingTheResultsBeforeTheirAnswerKeepsThePreviousScreen() {
        type("Lucía Paz")
        activity.findViewById<EditText>(R.id.textToSearch).onEditorAction(EditorInfo.IME_ACTION_DONE)
        val list = { activity.supportFragmentManager.fragments.filterIsInstance<SearchResultFragment>().singleOrNull()?.view?.findViewById<View>(R.id.searchRecyclerView) }
        // the screen opens and is drawn before the searches' answers, which are queued after its frame
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Runs queued tasks one at a time, so the loop stops as soon as the result list is laid
        // out and before the search answers queued after that frame are handled.
        while (list()?.isLaidOut != true) shadowOf(Looper.getMainLooper()).runOneTask()
        activity.onBackPressedDispatcher.onBackPressed()
        // Runs the back navigation's fragment transaction now, so the results are gone before the
        // answers are delivered.
        activity.supportFragmentManager.executePendingTransactions()
        // the searches' answers reach the closed results
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is SearchResultFragment })
    }

    @Test
    fun comingBackToTheAppKeepsTheResultsOnce() {
        val view = results("Julián Prado")
        awaitUntil { view.findViewById<LinearLayout>(R.id.searchContentView).childCount >= 2 }
        // Takes the activity through leaving and returning to the app; after the wait, the books
        // tab must still list its one title exactly once.
        controller.pause().stop().restart().start().resume()
        // a search sent again would answer here
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Cuentos de la huerta"), titles(tab(view, 1)))
    }

    @Test
    fun aThreeLetterQuerySendsNothingAndNoResultHidesTheList() {
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
        val server = fragment.presenter
        val sent = mutableListOf<String?>()
        // Wraps the fragment's presenter by delegation and records each query passed to getBooks
        // before forwarding it, so the test sees exactly what the fragment sends.
        fragment.presenter = object : SearchContract.Presenter by server {
            override fun getBooks(query: String?) {
                sent.add(query)
                server.getBooks(query)
            }
        }
        val section = activity.findViewById<View>(R.id.titlesSection)
        type("sol")
        activity.findViewById<EditText>(R.id.textToSearch).onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(Looper.getMainLooper()).idle()
        // With three letters, no query reaches getBooks and no results screen opens.
        assertEquals(emptyList<String>(), sent)
        assertTrue(activity.supportFragmentManager.fragments.none { it is SearchResultFragment })

        type("faro")
        // Four letters send one query over the title, review and author fields, and the titles
        // section then shows the single match.
        assertEquals(listOf("(title:faro) OR (review:faro) OR (author:faro) "), sent)
        awaitUntil { section.visibility == View.VISIBLE }
        val list = activity.findViewById<RecyclerView>(R.id.titlesList)
        assertEquals(listOf("El faro del sur"), (list.adapter as SearchItemAdapter).dataSet.map { it.source()!!.title })

        type("zzzz")
        // A query with no match hides the titles section again.
        awaitUntil { section.visibility == View.GONE }
    }
}
