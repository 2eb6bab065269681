/*
 * Tests the book list screen in the two modes NavigationUtils opens it in: a collection by numeric
 * id, and an author's books by author id. The collection part waits for the rows and for the
 * related row to be added to collectionContent. It then checks the title, the description, the
 * book titles and the related-with label among the shown texts. Opening the author list afterwards
 * pushes a new top fragment, which the test tells apart from the first by identity.
 */
package com.evlalio.leamos.screens

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.NavigationUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A collection list (numeric id) and an author list (UrlsFactory's URL), as the home rows and the detail open them. */
@RunWith(RobolectricTestRunner::class)
class BookListFragmentTest {

    @Test
    fun aCollectionListShowsItsBooksAndTheRelatedRowAndAnAuthorListItsBooks() {
        val main = signInToMain()
        NavigationUtils.showCollection(main, R.id.content_frame, "1", "Novedades", "", "Lo último en llegar.")
        awaitUntil("the collection's books") { (main.top().view?.findViewById<RecyclerView>(R.id.booksListRecycler)?.adapter?.itemCount ?: 0) > 0 }
        val list = main.top() as BookListFragment
        awaitUntil("the related row") { list.requireView().findViewById<LinearLayout>(R.id.collectionContent).childCount > 0 }
        val shown = shownTexts(list.requireView())
        listOf("Novedades", "Lo último en llegar.", "El faro del sur", "Cuentos de la huerta", "La casa de los vientos",
            main.getString(R.string.tv_related_with)).forEach { assertEquals(it, true, it in shown) }

        NavigationUtils.showAuthorBooks(main, R.id.content_frame, "303", "Lucía Paz")
        // The identity check matters: until the new fragment is on top, main.top() is still the
        // collection list, whose adapter already has items and would satisfy the count.
        awaitUntil("the author's books") { main.top() !== list && (main.top().view?.findViewById<RecyclerView>(R.id.booksListRecycler)?.adapter?.itemCount ?: 0) > 0 }
        val byAuthor = shownTexts(main.top().requireView())
        // Author 303 must yield exactly three rows.
        assertEquals(3, main.top().requireView().findViewById<RecyclerView>(R.id.booksListRecycler).adapter!!.itemCount)
        listOf("Lucía Paz", "La casa de los vientos", "Dos capítulos", "La luna y el farol").forEach { assertEquals(it, true, it in byAuthor) }
    }
}
