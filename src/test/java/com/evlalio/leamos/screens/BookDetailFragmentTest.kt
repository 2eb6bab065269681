/*
 * Robolectric tests that sign in, open a collection list and tap a book row to reach
 * BookDetailFragment, then check what the detail shows and does. Every test starts from
 * openDetail. It returns the activity and the detail's root view only after the metadata has
 * loaded, so later lookups by view id find a filled screen. The favourite test checks two things:
 * the icon drawable, which changes right on click, and the server's favourites list, which the
 * test waits on. The share test reads the chooser intent that Robolectric records as started by
 * the activity.
 */
package com.evlalio.leamos.screens

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.NavigationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The detail of a book opened from a collection list: its metadata, recommendations, favourite and share. */
@RunWith(RobolectricTestRunner::class)
class BookDetailFragmentTest {

    /** Opens collection 1 and taps its third book, La casa de los vientos (Lucía Paz, Novela). */
    private fun openDetail(): Pair<MainActivity, View> {
        val main = signInToMain()
        NavigationUtils.showCollection(main, R.id.content_frame, "1", "Novedades", "", "")
        // The view or adapter can still be null while the fragment loads, so null counts as zero,
        // and the wait ends only at exactly three books.
        awaitUntil("the collection") { (main.top().view?.findViewById<RecyclerView>(R.id.booksListRecycler)?.adapter?.itemCount ?: 0) == 3 }
        val list = main.top().requireView().findViewById<RecyclerView>(R.id.booksListRecycler)
        // An adapter count does not mean the rows are laid out, so position 2 needs a bound view
        // holder before its item view can be clicked.
        awaitUntil("the list's rows") { list.findViewHolderForAdapterPosition(2) != null }
        // Position 2 is the third row, and the click goes to the row's content_vertical child, not
        // to the row view itself.
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.content_vertical).performClick()
        awaitUntil("the detail") { main.top() is BookDetailFragment }
        val detail = main.top().requireView()
        // The publisher label reading Leamos marks that the metadata has arrived, so the callers
        // can read the other fields at once.
        awaitUntil("the book's metadata") { detail.findViewById<TextView>(R.id.pubLbl).text == "Leamos" }
        return main to detail
    }

    @Test
    fun detailShowsTheBookAndItsRecommendations() {
        val (_, detail) = openDetail()
        val shown = shownTexts(detail)
        // Each expected string is also passed as the assertion message, so a failure names the
        // text that is missing.
        listOf("La casa de los vientos", "Lucía Paz", "Novela", "Español", "Una casa en la costa guarda un secreto.").forEach { assertEquals(it, true, it in shown) }
        // The recommendations arrive later than the metadata, so both blocks are checked only
        // after the category block becomes visible.
        awaitUntil("the recommendations") { detail.findViewById<View>(R.id.rlOtherBooksCategories).visibility == View.VISIBLE }
        // More by Lucía Paz: Dos capítulos, La luna y el farol; more Novela: El faro del sur, Dos capítulos
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.rlOtherBooksAuthors).visibility)
        // The counts come from the adapters, so they hold even if not every recommendation row has
        // been laid out.
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.rvOtherBooksAuthors).adapter!!.itemCount)
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.rvOtherBooksCategories).adapter!!.itemCount)
    }

    @Test
    fun addThenRemoveAFavouriteChangesTheServersListAndTheIcon() {
        val (_, detail) = openDetail()
        val icon = detail.findViewById<ImageView>(R.id.favoriteBtn)
        icon.performClick()
        // The icon changes as soon as it is clicked, before the server answers, so it is asserted
        // without waiting.
        assertEquals(R.drawable.icon_bookmarked_saved, shadowOf(icon.drawable).createdFromResId)
        awaitUntil("the favourite on the server") { serverGet("v1/favorites").contains("9789870000035") }
        // The second click on the same icon undoes the favourite, and the removal check relies on
        // the add having reached the server first.
        icon.performClick()
        assertEquals(R.drawable.icon_bookmarked, shadowOf(icon.drawable).createdFromResId)
        awaitUntil("the favourite gone from the server") { !serverGet("v1/favorites").contains("9789870000035") }
    }

    @Test
    fun sharingABookFiresActionSendWithItsText() {
        val (main, detail) = openDetail()
        detail.findViewById<View>(R.id.shareBtn).performClick()
        // The click starts a chooser that wraps the send intent, and the send intent is read from
        // the chooser's EXTRA_INTENT.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The expected text is the app's share string formatted with title and author, then a
        // newline and a web link ending in the book's ISBN.
        assertEquals(main.getString(R.string.tv_share_reading, "La casa de los vientos", "Lucía Paz") +
            "\nhttps://www.books.example/ar/book/9789870000035", send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(send.type == "text/plain")
    }
}
