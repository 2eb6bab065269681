/*
 * Popup menu for a book being read: the shown item is cast to Book and a click opens its detail
 * screen, shares it, returns it, or marks it finished. Return and mark-finished both notify the
 * listener once their calls have been made.
 */
package com.evlalio.leamos.components.menus

import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import com.evlalio.leamos.R
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Feedback
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.Network.BookDownloadManager
import java.util.Date

class ReadingMenu : MenuBase() {
    private var menuId = R.menu.reading_menu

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

            R.id.nav_share ->                 context?.let { NavigationUtils.shareBook(it, book) }

            R.id.nav_return -> {
                // The timestamp is taken before the return call and is the one logged.
                val returnTime: Long = Date().time

                // Audiobooks go through the static returnItem, other books through the manager
                // instance's returnBook.
                if (!book.isAudiobook) {
                    BookDownloadManager.getInstance().returnBook(book)
                } else {
                    BookDownloadManager.returnItem(book)
                }

                EventsManager.logReturnBook(true, returnTime, book, "myBooks", null)

                if (listener != null) {
                    listener?.itemUpdated(book, true)
                }
            }

            R.id.nav_mark_finished -> {
                // Clearing runs before getFeedback, and the value is set before sendFeedback,
                // which is given the context and this book.
                Feedback.clear()
                val feedback: Feedback = Feedback.getFeedback()
                feedback.feedbackValue = "2"
                Feedback.sendFeedback(context, book)

                val myBook: MyBook = MyBook.newInstanceFromBook(book)
                // Backdate the finish time by 61 days
                myBook.setCustomTimestamp(Date().time - 61L * 24 * 3600 * 1000)
                myBook.save()
                // The finished list is rebuilt from the stored book (title, cover, format)
                Book.persistBook(book) {
                    // Dispatched only after the finished record and the book have been saved.
                    EventDispatcher.booksSync()
                }

                // The listener is called once persistBook returns, separately from its callback,
                // so it does not depend on booksSync having been dispatched.
                if (listener != null) {
                    listener?.itemUpdated(book, true)
                }
            }
        }

        return true
    }
}
