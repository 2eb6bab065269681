/*
 * Shows the user's saved books of one type, audiobooks or not, and removes a book from the list
 * when its menu reports a successful update. onStart registers on the EventBus and checks the
 * favourites cached in User. If there are any, it asks for their data at once; otherwise it asks
 * for the favourites first, and FavouritesLoadedEvent then asks for the data.
 * FavouritesDataLoadedEvent filters User.favsMetadata by type into mFavourites and hands that list
 * to a new adapter, whose FavoriteMenu calls back itemUpdated.
 */
package com.evlalio.leamos.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlalio.leamos.R
import com.evlalio.leamos.components.menus.FavoriteMenu
import com.evlalio.leamos.components.menus.MenuBase
import com.evlalio.leamos.events.events.FavouritesDataLoadedEvent
import com.evlalio.leamos.events.events.FavouritesLoadedEvent
import com.evlalio.leamos.events.interfaces.FavouritesListener
import com.evlalio.leamos.library.adapters.LibraryBooksAdapter
import com.evlalio.leamos.library.utils.Types
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.SessionManager

import de.greenrobot.event.EventBus

class SavedBooksFragment : Fragment(), FavouritesListener, MenuBase.OnItemUpdateListener {

    /**
     * Holds the raw favourites until the data event, then the filtered list shown by the adapter;
     * itemUpdated takes positions from it, so it must stay in the adapter's order.
     */
    private lateinit var mFavourites: ArrayList<Book>
    private lateinit var mItemsType: String

    companion object {
        @JvmStatic
        fun newInstance(type: Types = Types.BOOKS): SavedBooksFragment =
            SavedBooksFragment().apply {
                arguments = Bundle().apply {
                    putString("items_type", type.toString())
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mItemsType = it.getString("items_type") ?: Types.BOOKS.toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_library_options, container, false)
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.optionTitleLbl).text = "Guardados"

        view.findViewById<ImageButton>(R.id.backToLibraryBtn).setOnClickListener {
            activity?.supportFragmentManager?.popBackStackImmediate()
        }

        // The layout manager is set once here; the adapter comes later, from the data event.
        requireView().findViewById<RecyclerView>(R.id.optionLibraryRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.optionLibraryRecycler).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Kids mode only changes the background; it does not filter the list.
        if (SessionManager.shared.isKidsMode) {
            view?.setBackgroundColor(resources.getColor(R.color.kids_background))
        }
        mFavourites = User.getFavourites()
        if (mFavourites.size > 0) {
            User.loadFavouritesData(
                requireActivity(),
                mFavourites
            )
        } else {
            User.loadFavourites(requireActivity())
        }
    }

    override fun onEvent(event: FavouritesLoadedEvent) {
        mFavourites = event.books
        // An empty loaded list stops here, leaving the recycler without an adapter.
        if (mFavourites.size > 0) {
            User.loadFavouritesData(
                requireActivity(),
                mFavourites
            )
        }
    }

    override fun onEvent(event: FavouritesDataLoadedEvent) {
        // Keeps books whose audiobook flag matches the type: only audiobooks for the audio type,
        // only non-audiobooks otherwise. The !! assumes favsMetadata is set before this event
        // arrives.
        mFavourites = User.favsMetadata!!.filter {
            it.isAudiobook == (mItemsType == Types.AUDIO.toString())
        } as ArrayList<Book>
        if (mFavourites.isNotEmpty()) {
            // greenrobot delivers onEvent on the posting thread, so the adapter is set through
            // runOnUiThread.
            requireActivity().runOnUiThread {
                requireView().findViewById<RecyclerView>(R.id.optionLibraryRecycler).adapter =
                    LibraryBooksAdapter(
                        requireActivity(),
                        mFavourites,
                        false,
                        FavoriteMenu().also { it.setOnItemUpdateListener(this@SavedBooksFragment) })
            }
        }
    }

    override fun itemUpdated(item: Any?, success: Boolean) {
        if (success && item != null) {
            // indexOf compares with equals. Removing the third book gives index 2, so position 2
            // is removed and the books after it shift up; an item that is not in the list gives -1
            // and nothing changes.
            val index = mFavourites.indexOf(item)
            if (index >= 0) {
                mFavourites.removeAt(index)
                requireView().findViewById<RecyclerView>(R.id.optionLibraryRecycler).adapter
                    ?.notifyItemRemoved(index)
            }
        }
    }

}
