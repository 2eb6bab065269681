/*
 * Shows the user's books in progress, leaving out kids' books and keeping either audiobooks or the
 * other books, depending on the type given to newInstance. onStart registers on the EventBus,
 * fills mItems from User.getBooks and wires the buttons. It then clicks the collection button to
 * build a horizontal adapter, or shows the empty frame if there are no books. A BooksSyncEvent
 * schedules reloadItems, which refills mItems and rebuilds the adapter for whichever layout button
 * is highlighted. The highlighted button is known only by its alpha: 1.0 when active, 0.5 when
 * not.
 */
package com.evlalio.leamos.library

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlalio.leamos.R
import com.evlalio.leamos.components.menus.ReadingMenu
import com.evlalio.leamos.events.events.BookReadingDataLoadedEvent
import com.evlalio.leamos.events.events.BooksSyncEvent
import com.evlalio.leamos.events.interfaces.BookReadingDataListener
import com.evlalio.leamos.library.adapters.LibraryBooksAdapter
import com.evlalio.leamos.library.adapters.LibraryRecyclerAdapter
import com.evlalio.leamos.library.utils.Types
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.addFragment

import de.greenrobot.event.EventBus

class ReadingBooksFragment : Fragment(), BookReadingDataListener {

    /**
     * Keyed by ISBN, falling back to the UPC, so a book returned twice is stored once. Each load
     * starts again from the user's books, so returned ones leave the list.
     */
    private var mItems = mutableMapOf<String, Book>()
    /**
     * Type string from the arguments; it decides whether loadItems keeps audiobooks, which heading
     * is shown and which type the sub-screens get.
     */
    private lateinit var mItemsType: String

    companion object {
        /**
         * Stores the type as its string form under items_type, which onCreate reads back.
         */
        @JvmStatic
        fun newInstance(type: Types): ReadingBooksFragment =
            ReadingBooksFragment().apply {
                arguments = Bundle().apply {
                    putString("items_type", type.toString())
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the key is missing, the type falls back to books.
            mItemsType = it.getString("items_type") ?: Types.BOOKS.toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_library_reading, container, false)

    override fun onStart() {
        super.onStart()
        // Registration is checked first because greenrobot's register throws for a subscriber that
        // is already registered; onStop undoes it, so events arrive only while the fragment is
        // started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        if (mItemsType == Types.AUDIO.toString()) {
            loadItems(true)
            requireView().findViewById<TextView>(R.id.continueReadingLibrary).text =
                resources.getString(R.string.tv_my_books_audio)
        } else {
            loadItems()
            requireView().findViewById<TextView>(R.id.continueReadingLibrary).text =
                resources.getString(R.string.tv_my_books)
        }

        // The buttons must be wired before the callOnClick below; an unwired click fires no
        // listener and leaves the recycler without an adapter.
        setupButtons()
        // With books, the screen starts in the collection (horizontal) layout, and that click also
        // sets the button alphas that reloadItems reads later.
        if (mItems.isNotEmpty()) {
            requireView().findViewById<FrameLayout>(R.id.noBooksRegisteredFrame).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.itemsRecycler).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.collectionTypeBtn).callOnClick()
        } else {
            requireView().findViewById<FrameLayout>(R.id.noBooksRegisteredFrame).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.itemsRecycler).visibility = View.GONE
        }
    }

    private fun loadItems(isAudio: Boolean = false) {
        // Keeps books that are not from kids and whose audiobook flag equals isAudio; with isAudio
        // true, a kids' audiobook and a printed book are both dropped.
        val items = User.getBooks().filter { !it.isFromKids && it.isAudiobook == isAudio }
        mItems.clear()
        items.forEach {
            // The ISBN wins over the UPC; a book with neither fails the !! below.
            val id = it.isbn ?: it.itemUpc
            mItems[id!!] = it
        }
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }

    private fun setupButtons() {
        // The adapter gets a copy of mItems.values, so later changes to mItems show only after
        // another click rebuilds the adapter.
        requireView().findViewById<ImageButton>(R.id.collectionTypeBtn).setOnClickListener {
            requireView().findViewById<ImageButton>(R.id.listTypeBtn).alpha = 0.5f
            requireView().findViewById<ImageButton>(R.id.collectionTypeBtn).alpha = 1.0f
            requireView().findViewById<RecyclerView>(R.id.itemsRecycler).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = LibraryRecyclerAdapter(requireContext(), ArrayList(mItems.values))
                isNestedScrollingEnabled = true
                setHasFixedSize(true)
            }
        }

        requireView().findViewById<ImageButton>(R.id.listTypeBtn).setOnClickListener {
            requireView().findViewById<ImageButton>(R.id.collectionTypeBtn).alpha = 0.5f
            requireView().findViewById<ImageButton>(R.id.listTypeBtn).alpha = 1.0f
            requireView().findViewById<RecyclerView>(R.id.itemsRecycler).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                // Same as the collection branch but vertical, with a ReadingMenu for item actions;
                // toList also copies the values.
                adapter = LibraryBooksAdapter(requireActivity(), mItems.values.toList(), false, ReadingMenu())
                isNestedScrollingEnabled = true
                setHasFixedSize(true)
            }
        }

        // Both sub-screens get this fragment's type, mapped back from mItemsType.
        requireView().findViewById<LinearLayout>(R.id.finishedBooksBtn).setOnClickListener {
            activity?.addFragment(
                FinishedBooksFragment.newInstance(if (mItemsType == "audio") Types.AUDIO else Types.BOOKS),
                R.id.content_frame,
                true
            )
        }

        requireView().findViewById<LinearLayout>(R.id.savedBooksBtn).setOnClickListener {
            EventsManager.logVisited("Guardados")
            activity?.addFragment(
                SavedBooksFragment.newInstance(if (mItemsType == "audio") Types.AUDIO else Types.BOOKS),
                R.id.content_frame,
                true
            )
        }
    }

    /**
     * Ignored; only the sync event causes a reload.
     */
    override fun onEvent(event: BookReadingDataLoadedEvent?) {}

    override fun onEvent(event: BooksSyncEvent?) {
        // The reload runs on the main looper 500 ms after the sync. The view check skips it if the
        // view is gone by then, because reloadItems relies on requireView.
        Handler(Looper.getMainLooper()).postDelayed({
            if (view != null) reloadItems()
        }, 500L)
    }

    private fun reloadItems() {
        println("Reloading library items ...")
        loadItems(mItemsType == Types.AUDIO.toString())
        if (mItems.isEmpty()) {
            requireView().findViewById<FrameLayout>(R.id.noBooksRegisteredFrame).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.itemsRecycler).visibility = View.GONE
        } else {
            requireView().findViewById<FrameLayout>(R.id.noBooksRegisteredFrame).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.itemsRecycler).visibility = View.VISIBLE
            requireActivity().runOnUiThread {
                // Rebuilds the active layout: the list if its button is at full alpha, otherwise
                // the collection. A reload that comes before any click therefore lands in the
                // collection layout.
                if (requireView().findViewById<ImageButton>(R.id.listTypeBtn).alpha == 1.0f) {
                    requireView().findViewById<ImageButton>(R.id.listTypeBtn).callOnClick()
                } else {
                    requireView().findViewById<ImageButton>(R.id.collectionTypeBtn).callOnClick()
                }
                requireView().findViewById<RecyclerView>(R.id.itemsRecycler).adapter?.notifyDataSetChanged()
            }
        }
    }

}
