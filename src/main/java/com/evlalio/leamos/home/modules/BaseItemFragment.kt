/*
 * Shared fragment base for home tabs: it inflates a layout chosen by the subclass, sets up the row
 * list and a blocking progress dialog, then receives presenter results and event bus
 * notifications. Personal books from the server are wrapped, added to the user's library, and then
 * filtered by the subclass's moduleFilter and the isKids flag before reaching the adapter. Catalog
 * data replaces the adapter's home rows and closes the dialog. The fragment stays registered on
 * the event bus from onStart until onDestroyView.
 */
package com.evlalio.leamos.home.modules

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.events.events.BookAlreadyReturnedEvent
import com.evlalio.leamos.events.events.BookDoesNotExistEvent
import com.evlalio.leamos.events.events.BookMetadataEvent
import com.evlalio.leamos.events.events.BookReturnedEvent
import com.evlalio.leamos.events.events.LibraryLoadedEvent
import com.evlalio.leamos.events.events.LibraryRefreshedEvent
import com.evlalio.leamos.events.events.MarkBookAsFinishedEvent
import com.evlalio.leamos.events.interfaces.BookMarkedAsListener
import com.evlalio.leamos.events.interfaces.BookReturnListener
import com.evlalio.leamos.events.interfaces.LibraryListener
import com.evlalio.leamos.home.components.HomeRowsAdapter
import com.evlalio.leamos.home.core.interfaces.HomeContract
import com.evlalio.leamos.home.core.models.NewHomeResponse
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Feedback
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.views.CustomAlertDialog
import de.greenrobot.event.EventBus
import java.util.Date

abstract class BaseItemFragment: Fragment(), HomeContract.View, LibraryListener,
    BookReturnListener, BookMarkedAsListener {
    /**
     * Inflated in onCreateView, so subclasses must set this to a real layout before the view is
     * created.
     */
    protected var resourceId = 0
    /**
     * Compared against each book's isFromKids, so only books for the matching audience are shown.
     */
    protected var isKids = false
    protected lateinit var presenter: HomeContract.Presenter
    protected lateinit var homeContent : RecyclerView
    private lateinit var progressDialog: ProgressDialog
    /**
     * Assigned on the first loadMyBooksData; the event handlers check isInitialized because events
     * can arrive before that.
     */
    protected lateinit var remoteBooks: ArrayList<Book>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(resourceId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout must contain a RecyclerView with id home_content, and its adapter is always a
        // HomeRowsAdapter, which the later methods cast to.
        with(view.findViewById<RecyclerView>(R.id.home_content)) {
            homeContent = this
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = HomeRowsAdapter(requireContext())
            setHasFixedSize(true)
            // The dialog appears as soon as the view exists and cannot be cancelled by the user;
            // it is closed by loadHomeData or onDestroyView.
            progressDialog = ProgressDialog(this@BaseItemFragment.context).apply {
                setMessage(context.getString(R.string.tv_loading))
                setCancelable(false)
                show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancelled result for this request code shows the subscription dialog; every other
        // result is ignored.
        if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_CANCELED){
                CustomAlertDialog.showSuccessSubscription(requireActivity())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The check avoids a second registration when onStart runs again after onStop, since
        // unregistering happens only in onDestroyView.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        // isInitialized guards the case where the view is torn down before onViewCreated assigned
        // the dialog.
        if (::progressDialog.isInitialized && progressDialog.isShowing) progressDialog.dismiss()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroyView()
    }

    override fun loadMyBooksData(response: ArrayList<com.evlalio.leamos.home.core.models.Book>) {
        // A result arriving after the fragment has left its activity is dropped.
        if (activity == null) return
        remoteBooks = ArrayList(response.map { Book(it) })
        // Each book is added to the shared User library, so the adapter is fed from the whole
        // library, not just this response.
        remoteBooks.forEach{ User.addBookToLibrary(it) }

        // If the library is empty, the adapter keeps whatever list it had before.
        if (User.getBooks().isNotEmpty()) {
            val homeAdapter = homeContent.adapter as HomeRowsAdapter
            homeAdapter.setMyBooks(User.getBooks().filter {
                moduleFilter(it)
                        && it.isFromKids == isKids
            }.toCollection(arrayListOf()))

            homeAdapter.notifyDataSetChanged()
        }
    }

    abstract fun moduleFilter(book: Book): Boolean

    override fun loadHomeData(response: NewHomeResponse) {
        if (activity == null) return

        // A null map skips row creation but still closes the dialog, and an empty map leaves the
        // adapter unchanged.
        response.map?.let { findAndCreateByMap(response) }
            ?: kotlin.run {
            if (!isDetached && progressDialog.isShowing) progressDialog.dismiss()
        }
    }

    private fun findAndCreateByMap(response: NewHomeResponse) {
        response.map?.let {
            if (it.isNotEmpty()) {
                val homeAdapter = homeContent.adapter as HomeRowsAdapter
                homeAdapter.setHomeData(response)
                homeAdapter.notifyDataSetChanged()
            }
        }
        if (!isDetached && progressDialog.isShowing) progressDialog.dismiss()
    }

    override fun onEvent(event: LibraryLoadedEvent) {}

    override fun onEvent(event: LibraryRefreshedEvent){
        // Remote books are added again after a refresh so they appear alongside the refreshed
        // library.
        if (::remoteBooks.isInitialized) { remoteBooks.forEach{ User.addBookToLibrary(it) } }
        val homeAdapter = homeContent.adapter as HomeRowsAdapter

        // The event may be delivered off the main thread, so the adapter is updated and notified
        // on the UI thread.
        activity?.runOnUiThread {
            homeAdapter.setMyBooks(User.getBooks().filter {
                moduleFilter(it)
                        && it.isFromKids == isKids
            }.toCollection(arrayListOf()))
            homeAdapter.notifyDataSetChanged()
        }
    }

    override fun onEvent(event: BookMetadataEvent) {}
    override fun onEvent(event: BookReturnedEvent) {
        // Dropping a returned book by ISBN stops a later refresh from adding it back to the
        // library; only the first match is removed.
        if (::remoteBooks.isInitialized) event?.book?.let{ b ->
            val indexToRemove = remoteBooks.indexOfFirst { book -> book.isbn == b.isbn }
            if (indexToRemove >= 0)
                remoteBooks.removeAt(indexToRemove)
        }
    }
    override fun onEvent(event: BookAlreadyReturnedEvent) {}
    override fun onEvent(event: BookDoesNotExistEvent) {}
    override fun onEvent(event: MarkBookAsFinishedEvent) {
        // Feedback is reset, given the value "2" and sent for the finished book before the local
        // record is saved.
        Feedback.clear()
        val feedback = Feedback.getFeedback()
        feedback.feedbackValue = "2"
        Feedback.sendFeedback(context, event.book)
        //Give it a little break to let the feedback request be sent.
        Thread.sleep(250)
        MyBook.newInstanceFromBook(event.book).apply {
            // 61 days in the past
            setCustomTimestamp(Date().time - 5270400000L)
            save()
        }
        EventDispatcher.booksSync()
    }
}
