/*
 * Shows the kids' library: it gathers books into one keyed map, then shows them in a RecyclerView
 * as either a horizontal collection or a vertical list. onStart fills the map through loadItems,
 * picks the no-books view or the list, wires the two mode buttons and registers with the default
 * EventBus. The active mode is stored only in the buttons' alpha values, 1f for active and 0.5f
 * for inactive, and reloadItems reads it back after a BooksSyncEvent. The map is only ever added
 * to, never cleared.
 */
package com.evlalio.leamos.library.kids

import android.util.Log
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.events.events.BookReadingDataLoadedEvent
import com.evlalio.leamos.events.events.BooksSyncEvent
import com.evlalio.leamos.events.interfaces.BookReadingDataListener
import com.evlalio.leamos.library.NoBooksFragment
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.replaceChildFragment

class LibraryKidsFragment : androidx.fragment.app.Fragment(), BookReadingDataListener {
    /**
     * Insertion-ordered map keyed by UPC, ISBN or token. Putting an existing key replaces the Book
     * but keeps its original position in the order.
     */
    private var mItems = LinkedHashMap<String, Book>()
            
    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {
        return inflater.inflate(R.layout.fragment_library_kids, container, false)
    }

    override fun onStart() {
        super.onStart()
        // When logged out, nothing is loaded, so mItems keeps what earlier starts put there and
        // may still be empty.
        if (User.isLoggedIn()) {
            loadItems()
        }

        if (mItems.isNotEmpty()) {
            requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.booksListKidsFrame).visibility = android.view.View.VISIBLE
            requireView().findViewById<android.view.View>(R.id.noBooksKidsFrame).visibility = android.view.View.GONE
            // Every start resets to collection mode; the dimmed list button is the marker that
            // reloadItems checks later.
            requireView().findViewById<ImageButton>(R.id.listTypeBtn).alpha = 0.5f
            requireView().findViewById<ImageButton>(R.id.collectionTypeBtn).alpha = 1f
            requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
            // The adapter gets a copy of the values, so later additions to mItems only show once a
            // new adapter is set.
            requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).adapter = com.evlalio.leamos.library.adapters.LibraryRecyclerAdapter(requireContext(), ArrayList(mItems.values))
            requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).setHasFixedSize(true)
        } else {
            requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.booksListKidsFrame).visibility = android.view.View.GONE
            // With no books, the list frame is hidden and NoBooksFragment fills the child frame
            // instead.
            replaceChildFragment(NoBooksFragment(), R.id.noBooksKidsFrame)
        }

        setupButtons()

        // The check stops a repeated onStart from registering the same subscriber twice.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        // Unregistering here means sync events are not delivered while the fragment is stopped.
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this)
        }

        super.onStop()
    }

    /**
     * Recent books come first, each rebuilt as a Book whose isbn is the record id, and the user's
     * kids books follow. Each key is itemUpc, else isbn, else token, and at least one must be
     * non-null because the cast to String throws on null. For example, a recent book with isbn "X"
     * is keyed "X", but a kids book with the same isbn and UPC "U" is keyed "U", so both are
     * listed.
     */
    private fun loadItems() {
        MyBook.getLastTwoMonthBooks(true)
                .map {
                    val book = Book()
                    book.isbn = it.id
                    try {
                        // A failed load is only logged, and the book is still added without its
                        // reading data.
                        book.loadReadingData()
                    } catch(ex: Exception) {
                        Log.d(TAG, ex.message ?: "Error loading data")
                    }
                    book
                }
                .forEach {
                    // Books are keyed by UPC, falling back to ISBN and then token
                    mItems[(it.itemUpc ?: it.isbn ?: it.token) as String] = it
                }

        // Kids books go in after the recent ones, so on a matching key the user's Book object
        // replaces the rebuilt one.
        User.getBooks()
                .filter { it.isFromKids }
                .forEach {
                    mItems[(it.itemUpc ?: it.isbn ?: it.token) as String] = it
                }
    }

    private fun setupButtons() {
        // Collection mode uses a horizontal layout with LibraryRecyclerAdapter.
        requireView().findViewById<ImageButton>(R.id.collectionTypeBtn).setOnClickListener {
            requireView().findViewById<ImageButton>(R.id.listTypeBtn).alpha = 0.5f
            requireView().findViewById<ImageButton>(R.id.collectionTypeBtn).alpha = 1f
            requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).adapter = com.evlalio.leamos.library.adapters.LibraryRecyclerAdapter(requireContext(), ArrayList(mItems.values))
            requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).setHasFixedSize(true)
        }

        // List mode uses a vertical layout with LibraryBooksAdapter, and both modes rebuild the
        // adapter from mItems on each click.
        requireView().findViewById<ImageButton>(R.id.listTypeBtn).setOnClickListener {
            requireView().findViewById<ImageButton>(R.id.collectionTypeBtn).alpha = 0.5f
            requireView().findViewById<ImageButton>(R.id.listTypeBtn).alpha = 1f
            requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).adapter = com.evlalio.leamos.library.adapters.LibraryBooksAdapter(requireContext(), mItems.values.toList(), false, com.evlalio.leamos.components.menus.ReadingMenu())
            requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).setHasFixedSize(true)
        }
    }

    /**
     * Only the kids books are merged again, and entries that have left User.getBooks stay in the
     * map. The view work is posted with runOnUiThread.
     */
    private fun reloadItems() {
        User.getBooks()
                .filter { it.isFromKids }
                .forEach {
                    mItems[(it.itemUpc ?: it.isbn ?: it.token) as String] = it
                }

        requireActivity().runOnUiThread {
            // Only the non-empty case changes visibility. NoBooksFragment is not removed; its
            // frame is just hidden.
            if (mItems.isNotEmpty()) {
                requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.booksListKidsFrame).visibility = android.view.View.VISIBLE
                requireView().findViewById<android.view.View>(R.id.noBooksKidsFrame).visibility = android.view.View.GONE
            }
            // A fully opaque list button means the list mode is active
            when(requireView().findViewById<ImageButton>(R.id.listTypeBtn).alpha) {
                // The exact float match works because only 1f and 0.5f are ever assigned.
                1f ->  {
                    // An existing layout manager is kept, and only the adapter is replaced.
                    if (requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).layoutManager == null) {
                        requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.VERTICAL, false)
                    }
                    requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).adapter = com.evlalio.leamos.library.adapters.LibraryBooksAdapter(requireContext(), ArrayList(mItems.values), false, com.evlalio.leamos.components.menus.ReadingMenu())
                }
                else -> {
                    if (requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).layoutManager == null) {
                        requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
                    }
                    requireView().findViewById<RecyclerView>(R.id.itemsKidsRecycler).adapter = com.evlalio.leamos.library.adapters.LibraryRecyclerAdapter(requireContext(), ArrayList(mItems.values))
                }
            }
        }
    }

    override fun onEvent(event: BooksSyncEvent) {
        reloadItems()
    }

    /**
     * Reading-data events need nothing here.
     */
    override fun onEvent(event: BookReadingDataLoadedEvent) {}

    companion object {
        /**
         * Tag for the load-failure log in loadItems.
         */
        private const val TAG = "LibraryKidsFragment"
    }
}
