/*
 * Checks the search tab's genre grid and a genre's book list against the replacement server. The
 * single test opens MainDemoActivity's search tab and binds one tile per grid item by hand, to
 * read the genre titles in the server's order. It then clicks the last tile to open
 * SearchGenreFragment and scrolls that fragment's book list to load a second page.
 */
package com.evlalio.leamos.search

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evlalio.leamos.R
import com.evlalio.leamos.screens.MainDemoActivity
import com.evlalio.leamos.search.adapter.SearchAdapter
import com.evlalio.leamos.search.adapter.SearchGenreAdapter
import com.evlalio.leamos.server.ReplacementServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.evlalio.leamos.screens.awaitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The genre grid of the search tab and a genre's books, paged as the list scrolls. */
@RunWith(RobolectricTestRunner::class)
class SearchGenreFragmentTest {

    @Test
    fun theGridListsTheServersGenresAndAGenresBooksPageOnScroll() {
        ReplacementServer.ensureStarted()
        val activity = Robolectric.buildActivity(MainDemoActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nav_search
        shadowOf(Looper.getMainLooper()).idle()
        val grid = activity.findViewById<RecyclerView>(R.id.genresList)
        awaitUntil { grid.adapter!!.itemCount > 0 }
        val adapter = grid.adapter as SearchGenreAdapter
        // Tiles are created and bound directly through the adapter, so every genre is read even if
        // the grid has not laid all of them out.
        val tiles = (0 until adapter.itemCount).map { i -> adapter.onCreateViewHolder(grid, 0).also { adapter.onBindViewHolder(it, i) } }
        assertEquals(listOf("Novela", "Cuentos", "Poesía", "Ensayo", "Infantil", "Historia"), tiles.map { it.title.text.toString() })

        tiles.last().item.performClick()
        awaitUntil { activity.supportFragmentManager.fragments.any { it is SearchGenreFragment } }
        assertEquals("Historia", activity.findViewById<TextView>(R.id.genreTextLbl).text.toString())
        val books = activity.findViewById<RecyclerView>(R.id.genreBooksRecycler)
        awaitUntil { (books.adapter?.itemCount ?: 0) == 20 }
        // Position 19 is the last item of the 20-item first page. Scrolling there makes the list
        // request the next page, and 21 distinct titles show that the page was appended without
        // repeats.
        books.scrollToPosition(19)
        awaitUntil { books.adapter!!.itemCount == 21 }
        val titles = (books.adapter as SearchAdapter).myDataset.map { it.source()!!.title }
        assertEquals(21, titles.toSet().size)
        assertTrue(titles.all { it.startsWith("Crónica de ") })
    }
}
