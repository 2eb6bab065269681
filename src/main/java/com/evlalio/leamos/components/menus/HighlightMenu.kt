/*
 * Popup menu for a highlight: the shown item is cast to Highlight and a click deletes it and
 * notifies the listener, shares it, or opens the book it came from at the highlight's start.
 */
package com.evlalio.leamos.components.menus

import android.view.MenuItem
import com.evlalio.leamos.R
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.Network.BookDownloadManager

class HighlightMenu : MenuBase() {
    private var menuId = R.menu.highlights_menu

    override fun getMenuId(): Int {
        return menuId
    }

    override fun setMenuId(menuId: Int) {
        this.menuId = menuId
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val highlight = item as Highlight? ?: return true
        when (menuItem.itemId) {
            R.id.nav_remove_highlight -> {
                Highlight.deleteHighlight(highlight)

                if (listener != null) {
                    listener?.itemUpdated(highlight, true)
                }
            }

            R.id.nav_share -> {
                context?.let { NavigationUtils.shareHighlight(it, highlight) }
            }

            R.id.nav_watch_in_book -> {
                // The book is looked up by ISBN using the highlight's idBook; if the user has no
                // such book, nothing happens.
                val book: Book? =
                    User.getBookByIsbn(highlight.idBook)
                if (book != null) {
                    EventsManager.logClickOpen(true, book, "myBooks.highlight", null)
                    // The page is set before resolve is called, so the book handed to the download
                    // manager carries the highlight's start as its position.
                    book.page = highlight.start
                    BookDownloadManager.getInstance().resolve(book)
                }
            }
        }
        return true
    }
}
