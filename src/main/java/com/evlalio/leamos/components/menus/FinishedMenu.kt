/*
 * Popup menu for a finished book, driven like the other MenuBase subclasses: the shown item is
 * cast to Book and a click opens its detail screen, removes it from the finished list, or shares
 * it.
 */
package com.evlalio.leamos.components.menus

import android.view.MenuItem
import com.evlalio.leamos.R
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.NavigationUtils
import androidx.fragment.app.FragmentActivity

public class FinishedMenu : MenuBase() {
    private var menuId = R.menu.finished_menu

    override fun getMenuId(): Int {
        return menuId
    }

    override fun setMenuId(menuId: Int) {
        this.menuId = menuId
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val book = item as Book? ?: return true
        when (menuItem.itemId) {
            R.id.nav_book_detail -> {
                val activity = context as? FragmentActivity
                if (activity != null) {
                    User.setCurrentBook(book)
                    NavigationUtils.showBookDetail(activity, R.id.content_frame)
                }
            }

            R.id.nav_remove_from_finished -> {
                // Removal clears three stores in turn: the MyBook record, the book's stored info
                // and its highlights; the listener is told only after all three calls return.
                MyBook.remove(book)
                Book.removeInfo(book)
                Highlight.removeHighlights(book)

                if (listener != null) {
                    listener?.itemUpdated(book, true)
                }
            }

            R.id.nav_share -> {
                context?.let { NavigationUtils.shareBook(it, book) }
            }
        }

        // Returning true marks every click as handled, including ids not listed above.
        return true
    }
}
