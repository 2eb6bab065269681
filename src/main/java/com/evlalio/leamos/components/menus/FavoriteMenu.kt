/*
 * Popup menu for a favourite book: MenuBase inflates favorite_menu and sends clicks here, where
 * the shown item, cast to Book, is opened in the detail screen, removed from favourites with the
 * listener told, or shared.
 */
package com.evlalio.leamos.components.menus

import android.view.MenuItem
import com.evlalio.leamos.R
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.NavigationUtils
import androidx.fragment.app.FragmentActivity

public class FavoriteMenu : MenuBase() {
    private var menuId = R.menu.favorite_menu

    override fun getMenuId(): Int {
        return menuId
    }

    override fun setMenuId(menuId: Int) {
        this.menuId = menuId
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // A null item returns true with no action; an item that is not a Book makes the cast
        // throw.
        val book = item as Book? ?: return true
        when (menuItem.itemId) {

            R.id.nav_book_detail -> {
                // The detail screen is opened only when the context is a FragmentActivity, and the
                // current book is set first.
                val activity = context as? FragmentActivity
                if (activity != null) {
                    User.setCurrentBook(book)
                    NavigationUtils.showBookDetail(activity, R.id.content_frame)
                }
            }

            R.id.nav_remove_from_favs -> {
                book.setFavourite("")

                context?.let { User.removeFavourite(it, book) }

                if (listener != null) {
                    listener?.itemUpdated(book, true)
                }
            }

            R.id.nav_share -> {
                context?.let { NavigationUtils.shareBook(it, book) }
            }
        }

        return true
    }
}
