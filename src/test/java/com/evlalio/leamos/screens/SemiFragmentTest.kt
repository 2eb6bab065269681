/*
 * Checks that the home's swipe cards show each book with metadata the home item lacks. The test
 * signs in through the login screen using the shared helpers, hands two text items to
 * NavigationUtils.showSemiCards, waits until the card list's adapter counts both, then reads the
 * visible texts of the first card's view.
 */
package com.evlalio.leamos.screens

import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.AudioOrBookItem
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.utils.NavigationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The swipe cards of a home collection: the books' metadata is loaded, then each card shows its book. */
@RunWith(RobolectricTestRunner::class)
class SemiFragmentTest {

    @Test
    fun swipeCardsShowTheBooksLoaded() {
        val main = signInToMain()
        // Both items are text items for catalogue isbns; the card must also show the genre,
        // publisher and language, which come only from the loaded metadata.
        val items = arrayListOf<NewHomeItem>(
            AudioOrBookItem(101, "9789870000011", "El faro del sur", "Marta Ibáñez", "", "", "text"),
            AudioOrBookItem(103, "9789870000035", "La casa de los vientos", "Lucía Paz", "", "", "text"))
        NavigationUtils.showSemiCards(main, R.id.content_frame, 0, items, null)
        awaitUntil("the cards") { (main.top().view?.findViewById<RecyclerView>(R.id.recyclerSemiView)?.adapter?.itemCount ?: 0) == 2 }
        val cards = main.top().requireView().findViewById<RecyclerView>(R.id.recyclerSemiView)
        // The adapter can count both items before the RecyclerView has laid out a holder for
        // position 0, so this waits for the holder itself.
        awaitUntil("the first card") { cards.findViewHolderForAdapterPosition(0) != null }
        val card = shownTexts(cards.findViewHolderForAdapterPosition(0)!!.itemView)
        // Loaded metadata: the genre, publisher and language the home item doesn't have
        listOf("El faro del sur", "Marta Ibáñez", "Novela", "Leamos", "Español",
            main.getString(R.string.btn_read_now)).forEach { assertTrue("$it in $card", it in card) }
    }
}
