/*
 * Shows the books of one genre: a banner with the genre title and rounded image, and a vertical
 * list that grows page by page. Pages are requested through Genre.loadGenres, the first from
 * onStart on a fresh view and later ones from the endless scroll listener. They arrive as
 * GenresBooksLoadedEvent over EventBus, and the fragment is registered for these between onStart
 * and onDestroyView. Each batch is split into audiobooks and books. The first batch, or any batch
 * that finds no adapter, builds a SearchAdapter over the shared mBooks list; later batches append
 * favourite flags and notify only the inserted range.
 */
package com.evlalio.leamos.search

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.events.events.GenresBooksLoadedEvent
import com.evlalio.leamos.events.events.GenresLoadedEvent
import com.evlalio.leamos.events.interfaces.GenreListener
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.models.hits.Hits
import com.evlalio.leamos.recyclerview.EndlessRecyclerOnScrollListener
import com.evlalio.leamos.search.adapter.SearchAdapter
import com.evlalio.leamos.search.core.models.Genre
import com.evlalio.leamos.utils.GlideApp
import de.greenrobot.event.EventBus

/**
 * Argument keys written by newInstance; onCreateView reads the literal strings "id" and "title",
 * so changing these values alone would break that read.
 */
const val GENRE_ID = "id"
const val GENRE_TITLE = "title"

class SearchGenreFragment : Fragment(), GenreListener  {

    /**
     * Set in onCreateView from the arguments; while it is null, onStart shows no banner and
     * requests no first page.
     */
    private var mGenre: Genre? = null
    /**
     * Same list object the SearchAdapter displays, so appending here grows the adapter's data; it
     * is cleared only while the view has no adapter.
     */
    private val mBooks = ArrayList<Hits>()
    private val mAudios = ArrayList<Hits>()
    /**
     * The RecyclerView that already has the endless scroll listener, so it is added once per view.
     */
    private var mScrollRecycler: RecyclerView? = null
    /**
     * Assigned only by loadFavorites; favsFor reads it, so it must not run before this is
     * initialized.
     */
    private lateinit var mFavourites: ArrayList<Book>

    companion object {
        @JvmStatic
        fun newInstance(id: String, title: String) =
                SearchGenreFragment().apply {
                    arguments = Bundle().apply {
                        putString(GENRE_ID, id)
                        putString(GENRE_TITLE, title)
                    }
                }
    }

    override fun onStart() {
        super.onStart()
        // Registered before the first page is requested so the resulting event can reach onEvent;
        // the guard stops repeated onStart calls from registering twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        mGenre?.run {
            requireView().findViewById<TextView>(R.id.genreTextLbl).text = this.title
            // 10dp corner radius in pixels, truncated; at density 2.625 this is 26.25, giving 26.
            val round = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, resources.displayMetrics).toInt()
            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(round))
            GlideApp.with(this@SearchGenreFragment)
                    .load(this.imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(options)
                    .into(requireView().findViewById<ImageView>(R.id.genreImageBanner))

            // The first page is index 0.
            // A new view starts the list afresh, as its scroll listener starts at the first page.
            if (requireView().findViewById<RecyclerView>(R.id.genreBooksRecycler).adapter == null) {
                // Drops batches kept from an earlier view so the new list does not begin with
                // stale rows.
                mBooks.clear()
                mAudios.clear()
                com.evlalio.leamos.models.Genre.loadGenres(requireActivity(), com.evlalio.leamos.models.Genre(this.id, this.title), 0)
            }
        }

        requireView().findViewById<ImageButton>(R.id.backToSearchButton).setOnClickListener {
            activity?.supportFragmentManager?.popBackStackImmediate()
        }
        val recycler = requireView().findViewById<RecyclerView>(R.id.genreBooksRecycler)
        // Identity check: onStart runs on every return to the foreground, and without it each call
        // would stack another listener on the same RecyclerView, each triggering its own loads.
        if (mScrollRecycler !== recycler) recycler.addOnScrollListener(object: EndlessRecyclerOnScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                mGenre?.run {
                    // The listener's page number is reduced by one before being passed as the load
                    // index.
                    com.evlalio.leamos.models.Genre.loadGenres(requireActivity(), com.evlalio.leamos.models.Genre(this.id, this.title), page - 1)
                }
            }
        })
        mScrollRecycler = recycler
    }

    override fun onDestroyView() {
        // Cleared so the next view's RecyclerView, a new object, gets its own scroll listener.
        mScrollRecycler = null
        // Unregistered with the view because onEvent calls requireView, which throws once there is
        // no view.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        arguments?.let {
            // Both keys are required; the !! throws if the fragment was created without
            // newInstance's arguments.
            mGenre = Genre(it.getString("id")!!, it.getString("title")!!)
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_genre, container, false)
    }

    /**
     * Builds one flag per hit, true where the hit's ISBN matches a favourite. For each favourite
     * only the first matching hit is flagged: with hits A, B, A and favourites A, the result is
     * true, false, false.
     */
    private fun favsFor(list: List<Hits>) : ArrayList<Boolean> {
        val myFavs = MutableList<Boolean>(list.size) { idx -> false }
        for(fav in mFavourites) {
            for ((idx, hit) in list.withIndex()) {
                if (fav.isbn == hit.source()?.isbn) {
                    myFavs[idx] = true
                    break
                }
            }
        }
        return ArrayList<Boolean>(myFavs)
    }

    /**
     * Each batch is appended to mBooks; later batches update the existing adapter in place rather
     * than rebuilding it.
     */
    override fun onEvent(event: GenresBooksLoadedEvent) {
        event.run {
            // An empty batch changes nothing and builds no adapter.
            if (this.books.size == 0)
                return@run

            val book = this.books
            // Index where this batch's books will start. For example, with 20 books listed and a
            // batch of 10 that holds 3 audiobooks, the range inserted is 20 to 26.
            val currentStart = mBooks.size
            val hits = book.map {
                Hits(it)
            }

            for (datalist in ArrayList(hits)) {
                if (datalist.source()!!.isAudiobook) {
                    mAudios.add(datalist)
                } else {
                    mBooks.add(datalist)
                }
            }
            // Builds the adapter when favourites were never loaded or the view has no adapter yet;
            // otherwise only the new slice needs flags.
            if (!this@SearchGenreFragment::mFavourites.isInitialized || requireView().findViewById<RecyclerView>(R.id.genreBooksRecycler).adapter == null) {
                loadFavorites()
            } else {
                // A view over just the newly appended books, so flags are computed for them alone
                // and line up after the existing flags.
                val bookList = mBooks.subList(currentStart, mBooks.size)
                val myFavs = favsFor(bookList)
                requireView().findViewById<RecyclerView>(R.id.genreBooksRecycler).adapter?.run {
                    if (this is SearchAdapter) {
                        this.addAllFavs(myFavs)
                        // No items are added to the adapter here, since it already shares mBooks;
                        // the notification tells it which positions appeared.
                        this.notifyItemRangeInserted(currentStart, mBooks.size - currentStart)
                    }
                }
            }
        }
    }

    override fun onEvent(event: GenresLoadedEvent) {
    }
    protected fun loadFavorites() {
        // Also loads the favourites list that favsFor matches against.
        mFavourites = User.getFavourites()
        requireActivity().runOnUiThread {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.genreBooksRecycler)
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)

            // The adapter receives mBooks itself, so later appends show up in it, plus flags for
            // every book already loaded.
            val mAdapter = SearchAdapter(requireContext(), mBooks, favsFor(mBooks))
            recyclerView.adapter = mAdapter
            recyclerView.smoothScrollToPosition(0)
        }
    }
}
