package com.evlalio.leamos.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.modules.articles.ArticlesFragment
import com.evlalio.leamos.home.modules.audiobooks.AudiobooksFragment
import com.evlalio.leamos.home.modules.books.BooksFragment
import com.evlalio.leamos.screens.BookListFragment
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.screens.idleUntil
import com.evlalio.leamos.screens.signIn
import com.evlalio.leamos.screens.texts
import com.evlalio.leamos.server.ReplacementServer
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.KClass

/** After sign in, Home's three tabs show their rows, each led by the "my books" row of the user's links. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Test
    fun eachTabShowsItsRowsAfterTheUsersBooks() {
        ReplacementServer.ensureStarted()
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = { activity.supportFragmentManager.findFragmentByTag(HomeFragment::class.simpleName) }
        val rows = { tab: KClass<*> -> home()?.childFragmentManager?.findFragmentByTag(tab.simpleName)?.view?.findViewById<RecyclerView>(R.id.home_content) }
        val has = { tab: KClass<*>, count: Int, shown: List<String> ->
            idleUntil { rows(tab)?.adapter?.itemCount == count && texts(rows(tab)!!).containsAll(shown) } }

        // ana's links: an e-book, an audiobook and a kids' e-book; the kids' one is left out
        assertTrue(has(BooksFragment::class, 4, listOf("El faro del sur", "Para descubrir", "Novedades")))
        assertTrue(!texts(rows(BooksFragment::class)!!).contains("El gato que quería volar"))

        // the "my books" row: each button shows its list (the reading one the user's books) and, for an empty one, the text that fits it
        val myBooks = rows(BooksFragment::class)!!.findViewHolderForAdapterPosition(0)!!.itemView
        val tap = { button: Int ->
            myBooks.findViewById<View>(button).performClick()
            idleUntil { true }
            myBooks.findViewById<TextView>(R.id.no_books_text).text.toString() }
        tap(R.id.readingButton)
        val reading = myBooks.findViewById<RecyclerView>(R.id.section_content_myebooks)
        assertTrue(reading.isShown && reading.adapter!!.itemCount > 0)
        assertEquals("Superate día a día y encontrá acá todo lo que terminaste", tap(R.id.finishedButton))
        assertEquals("Guardá los libros que más te inspiran y leelos cuando quieras", tap(R.id.favsButton))
        assertEquals("Cuando hagas tus primeras notas y resaltados los vas a ver acá", tap(R.id.highlightsButton))
        val tabs = home()!!.requireView().findViewById<TabLayout>(R.id.homeTabLayout)
        tabs.getTabAt(1)!!.select()
        assertTrue(has(AudiobooksFragment::class, 2, listOf("Dos capítulos", "Audiolibros para empezar")))
        tabs.getTabAt(2)!!.select()
        assertTrue(has(ArticlesFragment::class, 3, listOf("El faro del sur", "Artículos")))

        // a collection's title opens its list
        rows(ArticlesFragment::class)!!.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.title_section).performClick()
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.any { it is BookListFragment } })
    }
}
