/*
 * Shows a horizontally paged list of home items inside a fragment, either a detail list of
 * audiobook/book or video items or a list of banner images. The factory methods serialize the list
 * to JSON in the arguments, and onCreate restores it with Gson using a type picked from the stored
 * type code. onViewCreated sets up the recycler, and onStart either shows banners at once or wraps
 * the collection items as Book objects for BookDownloadManager. The detail adapter is then
 * installed when a LibraryLoadedEvent arrives, and setAdapter scrolls to the stored position and
 * hides the loader.
 */
package com.evlalio.leamos.screens

import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evlalio.leamos.R
import com.evlalio.leamos.components.HorizontalItemDecorator
import com.evlalio.leamos.components.SemiDetailAdapter
import com.evlalio.leamos.components.SemiLayoutManager
import com.evlalio.leamos.components.SemiListAdapter
import com.evlalio.leamos.events.events.BookDoesNotExistEvent
import com.evlalio.leamos.events.events.BookMetadataEvent
import com.evlalio.leamos.events.events.LibraryLoadedEvent
import com.evlalio.leamos.events.events.LibraryRefreshedEvent
import com.evlalio.leamos.events.interfaces.LibraryListener
import com.evlalio.leamos.home.core.models.AudioOrBookItem
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.home.core.models.NewHomeItemListImage
import com.evlalio.leamos.home.core.models.VideoItem
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.utils.Network.BookDownloadManager
import de.greenrobot.event.EventBus
import kotlin.jvm.JvmStatic

/**
 * Argument keys shared by the factory methods and onCreate, so a rename must change both sides
 * together.
 */
private const val COLLECTION_LIST = "param1"
private const val BANNER_LIST = "param2"
private const val TYPE_ARG = "param3"
private const val POSITION_ARG = "param4"

class SemiFragment : Fragment(), LibraryListener {
    /**
     * One snap helper is attached to the recycler in onViewCreated and reused by setAdapter.
     */
    private val pager = PagerSnapHelper()
    private var type: Types = Types.AUDIOBOOK
    private var collection: ArrayList<NewHomeItem>? = null
    private var banners: ArrayList<NewHomeItemListImage>? = null
    /**
     * Index of the item that setAdapter smooth-scrolls to after the adapter is set.
     */
    private var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The codes are the enum ordinals written by the factories: AUDIOBOOK is 1, VIDEO is 2
            // and COLLECTIONS is 3. A missing key reads as 0, which maps to NONE, so no list is
            // parsed.
            type = when (it.getInt(TYPE_ARG)) {
                1 -> Types.AUDIOBOOK
                2 -> Types.VIDEO
                3 -> Types.COLLECTIONS
                else -> Types.NONE
            }
            position = it.getInt(POSITION_ARG, 0)

            if (type != Types.NONE) {
                it.getString(COLLECTION_LIST)?.let { collectionJSON ->
                    val collectionType = if (type == Types.AUDIOBOOK)
                        object: TypeToken<ArrayList<AudioOrBookItem>>() {}.type
                    else
                        object: TypeToken<ArrayList<VideoItem>>() {}.type
                    collection = Gson().fromJson(collectionJSON, collectionType)
                }
                it.getString(BANNER_LIST)?.let { bannersJSON ->
                    val bannersType = object: TypeToken<ArrayList<NewHomeItemListImage>>() {}.type
                    banners = Gson().fromJson(bannersJSON, bannersType)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_semi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recycler = requireView().findViewById<RecyclerView>(R.id.recyclerSemiView)
        // Converts 8dp to pixels for the item spacing, for example 16 px at a display density of
        // 2.0.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f,
            recycler.resources.displayMetrics).toInt()
        recycler.addItemDecoration(HorizontalItemDecorator(px))
        recycler.layoutManager = SemiLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        pager.attachToRecyclerView(recycler)
    }

    override fun onStart() {
        super.onStart()

        // The check stops a second registration when onStart runs again on the same instance.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        // A collection takes priority over banners, and banners are shown only when no collection
        // was passed.
        val items = collection
        if (items != null) {
            val books = ArrayList<Book>(items.size)
            items.forEach { item ->
                books.add(Book(item))
            }
            // The detail adapter is not set here but in onEvent for LibraryLoadedEvent.
            BookDownloadManager.loadBooksInfo(books, false)
        } else {
            banners?.let {
                setAdapter(SemiListAdapter(
                    requireContext(),
                    it,
                    { requireActivity().supportFragmentManager.popBackStackImmediate() } ))
            }
        }
    }

    override fun onDestroyView() {
        // Unregistering here stops library events from reaching a fragment that no longer has a
        // view.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        super.onDestroyView()

    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        val recycler = requireView().findViewById<RecyclerView>(R.id.recyclerSemiView)
        recycler.adapter = adapter
        // Passes a fling with x velocity -250 and y velocity 0 to the snap helper right after the
        // adapter changes.
        pager.onFling(-250, 0)

        val handler = Handler()
        // The scroll runs 170 ms later, and the view lookup is repeated because the view may be
        // destroyed by then.
        handler.postDelayed({
            if(view?.findViewById<RecyclerView>(R.id.recyclerSemiView) != null) {
                view?.findViewById<RecyclerView>(R.id.recyclerSemiView)
                    ?.smoothScrollToPosition(position)
            }
        }, 170)

        val loader = requireView().findViewById<ProgressBar>(R.id.loadProgressView)
        loader?.visibility = View.GONE
    }

    override fun onEvent(event: LibraryLoadedEvent) {
        // Library loaded, present the detail list
        val items = collection ?: ArrayList<NewHomeItem>()
        // The event may be delivered off the main thread, so the adapter is set on the UI thread.
        activity?.runOnUiThread {
            setAdapter(SemiDetailAdapter(
                requireActivity(),
                items,
                { requireActivity().supportFragmentManager.popBackStackImmediate() } ))
        }
    }

    override fun onEvent(event: LibraryRefreshedEvent) {
    }

    override fun onEvent(event: BookMetadataEvent) {
    }

    override fun onEvent(event: BookDoesNotExistEvent) {
    }


    /**
     * The ordinals are stored in the arguments, so reordering these entries changes how saved
     * codes are read.
     */
    enum class Types {
        NONE,
        AUDIOBOOK,
        VIDEO,
        COLLECTIONS
    }

    companion object {
        @JvmStatic
        fun newCollection(books: ArrayList<NewHomeItem>, position: Int): SemiFragment {
            // The first element decides the element type for the whole list. The list must be
            // non-empty, because an empty list throws here.
            val justReferenceItem = books[0]
            val items_type = if (when(justReferenceItem) {
                    is AudioOrBookItem -> true
                    else -> false
                })
                // The runtime type token lets Gson serialize the concrete subclass fields rather
                // than only the NewHomeItem base.
                object: TypeToken<ArrayList<AudioOrBookItem>>() {}.type
            else
                object: TypeToken<ArrayList<VideoItem>>() {}.type

            val json = Gson().toJson(books, items_type)

            return SemiFragment().apply {
                arguments = Bundle().apply {
                    putString(COLLECTION_LIST, json)
                    putInt(POSITION_ARG, position)
                    // Stores 1 for AUDIOBOOK and 2 for VIDEO, matching the mapping in onCreate.
                    putInt(TYPE_ARG, when (justReferenceItem) {
                        is AudioOrBookItem -> Types.AUDIOBOOK
                        else -> Types.VIDEO
                    }.ordinal)
                }
            }
        }

        @JvmStatic
        fun newBanners(collections: ArrayList<NewHomeItemListImage>, position: Int): SemiFragment {
            val items_type = object: TypeToken<ArrayList<NewHomeItemListImage>>() {}.type
            val json = Gson().toJson(collections, items_type)

            return SemiFragment().apply {
                arguments = Bundle().apply {
                    putString(BANNER_LIST, json)
                    putInt(POSITION_ARG, position)
                    // Stores code 3, so onCreate decodes BANNER_LIST, and with no collection key
                    // the banner adapter is used.
                    putInt(TYPE_ARG, Types.COLLECTIONS.ordinal)
                }
            }
        }

    }
}
