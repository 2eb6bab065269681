package com.evlalio.leamos.screens

import android.net.Uri
import android.widget.TextView
import com.evlalio.leamos.R
import com.evlalio.leamos.models.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity started with a download deep link opens the detail of its ISBN. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    @Test
    fun theDeepLinkOpensTheDetailOfItsIsbn() {
        val main = signInToMain(Uri.parse("https://www.books.example/app_deeplink/download?isbn=9789870000042&utm=mail"))
        awaitUntil("the detail") { main.top() is BookDetailFragment }
        assertEquals("9789870000042", User.getCurrentBook()!!.isbn)
        val title = main.top().requireView().findViewById<TextView>(R.id.titleTextLbl)
        awaitUntil("the book's metadata") { title.text == "Poemas del sur" }
    }
}
