/*
 * Shows the user's finished books as a vertical list, holding either audio items or non-audio
 * items depending on the type passed in through the fragment arguments. onCreate settles that
 * type, and onViewCreated loads matching finished entries into a keyed map, then hands the map's
 * values to a LibraryBooksAdapter wired to a FinishedMenu. When the menu reports a successful
 * update through itemUpdated, the book is dropped from the map and the adapter is rebuilt from
 * what remains. The map is the single source of the listed books.
 */
package com.evlalio.leamos.library

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.components.menus.FinishedMenu
import com.evlalio.leamos.components.menus.MenuBase
import com.evlalio.leamos.library.adapters.LibraryBooksAdapter
import com.evlalio.leamos.library.utils.Types
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.utils.SessionManager

class FinishedBooksFragment : Fragment(), MenuBase.OnItemUpdateListener {
    /**
     * Holds a Types value as its string form, set in onCreate and compared with Types.AUDIO in
     * onViewCreated, so onCreate must run before the view is built.
     */
    private lateinit var mItemsType: String
    /**
     * Keyed by isbn, else itemUpc, else token, so two books with the same key collapse into one
     * entry.
     */
    private var mItems = mutableMapOf<String, Book>()
    private val mMenu = FinishedMenu()

    /**
     * Registered at construction, so menu callbacks reach this instance even before any view
     * exists.
     */
    init {
        mMenu.setOnItemUpdateListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing ARG_TYPE key both fall back to the BOOKS string, e.g. a
        // plain FinishedBooksFragment() lists non-audio books.
        arguments?.let {
            mItemsType = it.getString(ARG_TYPE) ?: Types.BOOKS.toString()
        } ?: kotlin.run {
            mItemsType = Types.BOOKS.toString()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (SessionManager.shared.isKidsMode){
            view.setBackgroundColor(this.resources.getColor(R.color.kids_background))
        }

        val lblOptionTitle = view.findViewById<TextView>(R.id.optionTitleLbl)
        lblOptionTitle.text = getString(R.string.library_finished_btn)

        view.findViewById<ImageButton>(R.id.backToLibraryBtn).setOnClickListener {
            activity?.supportFragmentManager?.popBackStackImmediate()
        }

        // Only the exact AUDIO string selects audio books; every other value, the default
        // included, lists non-audio ones.
        loadItems(mItemsType == Types.AUDIO.toString())

        // With no matching books the recycler gets no adapter and stays blank.
        if (mItems.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.optionLibraryRecycler).apply {
                layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
                setHasFixedSize(true)
                adapter = LibraryBooksAdapter(requireActivity(), mItems.values.toList(), true, mMenu)
            }
        }
    }

    private fun loadItems(isAudio: Boolean = false) {
        // Each finished entry becomes a fresh Book carrying only its id as isbn; loadReadingData
        // fills in the rest, and if it throws, the error is logged and the book is still listed.
        val items = MyBook.getMyFinishedBooks().filter { it.isAudio == isAudio }.map {
            Book().apply {
                isbn = it.id
                try {
                    loadReadingData()
                } catch (e: Exception) {
                    Log.d("FinishedBooksFragment", e.message ?: "Error loading data")
                }
            }
        }

        // The map is not cleared first, so a second call overwrites same-keyed books rather than
        // adding them; token!! throws when isbn, itemUpc and token are all null.
        items.forEach { book ->
            val key = (book.isbn?: book.itemUpc?: book.token!!)
            mItems[key] = book
        }
    }

    companion object {
        private const val ARG_TYPE = "items_type"

        @JvmStatic
        fun newInstance(type: Types = Types.BOOKS) =
                FinishedBooksFragment().apply {
                    // The string stored here is what onCreate reads back into mItemsType.
                    arguments = Bundle().apply {
                        putString(ARG_TYPE, type.toString())
                    }
                }
    }

    override fun itemUpdated(item: Any?, success: Boolean) {
        if (success) {
            (item as Book?)?.let { book ->
                val index = mItems.values.indexOf(book)
                if (index >= 0) {
                    val key = (book.isbn?: book.itemUpc?: book.token)
                    mItems.remove(key)
                    // The adapter holds a copy of the values, so it is rebuilt from the map.
                    requireView().findViewById<RecyclerView>(R.id.optionLibraryRecycler).adapter = LibraryBooksAdapter(requireActivity(), mItems.values.toList(), true, mMenu)
                }
            }
        }
    }
}
