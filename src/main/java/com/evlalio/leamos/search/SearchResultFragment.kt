/*
 * Shows search results for one query text: on first start it asks the presenter for book hits and
 * for audio hits, and each answer arrives in showSearchBooks. There the hits are sorted into
 * mBooks, mAudios and the mAuthors map, and loadFavorites turns them into preview sections inside
 * searchContentView, marked against the user's favourites. The tab listener swaps that preview for
 * searchRecyclerView with a full list or an author grid. Book and audio lists page through an
 * endless scroll listener into getMoreBooks, whose pages come back in showMoreBooks. Layout calls
 * need a live view: onViewCreated must create progressDialog before loadFavorites runs.
 */
package com.evlalio.leamos.search

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.evlalio.leamos.R
import com.evlalio.leamos.components.SectionCircled
import com.evlalio.leamos.components.SectionCircledAdapter
import com.evlalio.leamos.models.Aggregations
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.models.hits.Hits
import com.evlalio.leamos.recyclerview.EndlessRecyclerOnScrollListener
import com.evlalio.leamos.search.adapter.SearchAdapter
import com.evlalio.leamos.search.adapter.SectionAdapter
import com.evlalio.leamos.search.core.factory.SearchFactory
import com.evlalio.leamos.search.core.interfaces.SearchContract
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_search_result.*

class SearchResultFragment : Fragment(), SearchContract.View {

    private lateinit var mSectionCircled: SectionCircled
    // Loaded on first use in favsFor and reloaded on each loadFavorites call.
    private lateinit var mFavourites: ArrayList<Book>
    private lateinit var progressDialog: ProgressDialog

    // Each flag keeps its preview section from being added twice to the same view.
    private var mAudioLoaded = false
    private var mAuthorLoaded = false
    private var mBooksLoaded = false

    private var mBooks = ArrayList<Hits>()
    private var mAudios = ArrayList<Hits>()
    // Maps each author name to an image string; insertion order sets the order authors are shown
    // in.
    private var mAuthors = linkedMapOf<String, String>()

    private var mTextSearched: String = ""
    // Column count for the author grid; stays 3 until calcSpanCountForAuthors measures the list.
    private var mSpanCount = 3
    private var mOffsetX: Int = 0
    // Chosen by the tab listener and used by onLoadMore to build the paging query.
    private var mCurrentMediaType = MediaType.ALL

    private lateinit var presenter: SearchContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance stores the query under "param1"; with no arguments the query stays empty.
        arguments?.let {
            mTextSearched = arguments?.getString("param1") ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchedText.text = mTextSearched

        // Stays up until loadFavorites or an empty first result dismisses it.
        progressDialog = ProgressDialog(context)
        progressDialog.setMessage(context?.getString(R.string.tv_loading))
        progressDialog.setCancelable(false)
        progressDialog.show()
        // A view made after the searches ran shows the results already held.
        if (::presenter.isInitialized) loadFavorites()
    }

    override fun onDestroyView() {
        if (::progressDialog.isInitialized && progressDialog.isShowing) progressDialog.dismiss()
        // A new view gets its preview sections again.
        mBooksLoaded = false
        mAudioLoaded = false
        mAuthorLoaded = false
        super.onDestroyView()
    }

    override fun onStop() {
        // The scroll listener calls the presenter, so it is removed while the fragment is stopped.
        searchRecyclerView.clearOnScrollListeners()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }

    override fun onStart() {
        super.onStart()

        // The result is only read when the "Autores" tab is picked.
        calcSpanCountForAuthors()

        // The searches run once; a later start shows the results already held.
        if (!::presenter.isInitialized) {
            presenter = SearchFactory.createSearchPresenter(this)
            // The two searches run independently, and showSearchBooks runs once for each answer.
            presenter.getBooks(buildFilterQuery(MediaType.BOOK))
            presenter.getBooks(buildFilterQuery(MediaType.AUDIO))
        }

        searchContentView.visibility = View.VISIBLE
        searchRecyclerView.visibility = View.INVISIBLE

        // Any exception from registering is ignored, and onStop unregisters only if registration
        // took effect.
        try {
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }

        backButton.setOnClickListener {
            (context as FragmentActivity).supportFragmentManager.popBackStack()
        }

        // Paging uses mCurrentMediaType at load time and passes the number of items already listed
        // to getMoreBooks.
        val scrollListener = object : EndlessRecyclerOnScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                presenter.getMoreBooks(
                    buildFilterQuery(mCurrentMediaType),
                    totalItemsCount
                )
            }
        }

        // onStart can run many times, so old tab listeners are cleared first to keep them from
        // stacking.
        tabSearchMenu.clearOnTabSelectedListeners()
        tabSearchMenu.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Tabs are told apart by their shown text; a tab with no text is ignored.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val text = tab?.text ?: return
                when (text) {
                    "Todo" -> {
                        mCurrentMediaType = MediaType.ALL
                        searchContentView.visibility = View.VISIBLE
                        searchRecyclerView.visibility = View.INVISIBLE
                    }
                    else -> {
                        searchContentView.visibility = View.INVISIBLE
                        searchRecyclerView.visibility = View.VISIBLE
                        when (text) {

                            "Libros", "Artículos" -> {
                                // Both text tabs list mBooks with the text filter, and the
                                // favourite flags are built fresh for the list.
                                mCurrentMediaType = MediaType.BOOK
                                searchRecyclerView.layoutManager =
                                    LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                                searchRecyclerView.adapter =
                                    SearchAdapter(
                                        requireContext(),
                                        mBooks, favsFor(mBooks)
                                    )
                                searchRecyclerView.clearOnScrollListeners()
                                searchRecyclerView.addOnScrollListener(scrollListener)
                            }
                            "Audiolibros" -> {
                                mCurrentMediaType = MediaType.AUDIO
                                searchRecyclerView.layoutManager =
                                    LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                                searchRecyclerView.adapter =
                                    SearchAdapter(
                                        requireContext(),
                                        mAudios, favsFor(mAudios)
                                    )
                                searchRecyclerView.clearOnScrollListeners()
                                searchRecyclerView.addOnScrollListener(scrollListener)
                            }
                            "Autores" -> {
                                mCurrentMediaType = MediaType.AUTHOR
                                searchRecyclerView.layoutManager =
                                    GridLayoutManager(requireContext(), mSpanCount)
                                searchRecyclerView.adapter =
                                    SectionCircledAdapter(
                                        requireContext(),
                                        mAuthors
                                    )
                                // No scroll listener here, so the author grid never pages.
                                searchRecyclerView.clearOnScrollListeners()
                            }
                        }
                    }
                }
            }
        })
    }

    // Width is only known after layout, so the measurement runs in a one-shot global layout
    // listener.
    private fun calcSpanCountForAuthors() {
        val vto = searchRecyclerView.viewTreeObserver
        vto?.let {
            it.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // 104 dp is turned into pixels; at density 3 that is 312 px.
                    val circleSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, mAuthorCircleSize, resources.displayMetrics
                    )
                    val recyclerStart = searchRecyclerView.width.toFloat()
                    // For a 1080 px wide list: 1080 / 312 = 3.46, giving 3 columns; a list
                    // narrower than one circle still gets 1.
                    mSpanCount = (recyclerStart / circleSize).toInt().coerceAtLeast(1)
                    // Leftover width is shared among 2·span−1 gaps: (1080 − 936) / 5 = 28.8, so
                    // 28.
                    mOffsetX =
                        ((recyclerStart - mSpanCount * circleSize).coerceAtLeast(0f) / (mSpanCount * 2 - 1)).toInt()
                    // Removed after the first pass so later layouts do not change the column
                    // count.
                    it.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    // Returns one flag per hit, by index: a hit is marked when its ISBN equals that of any
    // favourite. For three hits where only the second is a favourite, the result is [false, true,
    // false].
    private fun favsFor(list: ArrayList<Hits>): ArrayList<Boolean> {
        val favs = ArrayList<Boolean>(list.size)
        repeat(list.size) {
            favs.add(false)
        }
        if (!::mFavourites.isInitialized) mFavourites = User.getFavourites()
        for ((index, b) in list.withIndex()) {
            for (book in mFavourites) {
                if (book.isbn.equals(b.source()?.isbn)) {
                    favs[index] = true
                    break
                }
            }
        }
        // A new list is returned, so callers never share the working list.
        return ArrayList(favs)
    }

    // Refreshes favourites, then adds each preview section that has data and has not been added to
    // this view yet.
    private fun loadFavorites() {
        mFavourites = User.getFavourites()
        val booksFavs = favsFor(mBooks)
        val audiosFavs = favsFor(mAudios)

        val maxBooks = mBooks.size
        // Books go in at index 0 so they sit above the audio and author sections, whichever comes
        // first.
        if (maxBooks > 0 && !mBooksLoaded) {
            mBooksLoaded = true
            // At most 8 books: 12 hits give 8 and 5 give 5. The flag list covers all of mBooks,
            // and its first entries line up with the previewed items.
            val max = if (maxBooks > 8) 8 else mBooks.size
            searchContentView.addView(
                SectionAdapter(
                    requireContext(),
                    ArrayList(mBooks.take(max)), booksFavs,
                    requireContext().getString(R.string.home_books_tab),
                    View.OnClickListener {
                        // "Ver más" style jump: selects the second tab, which fills the full book
                        // list.
                        tabSearchMenu.getTabAt(1)?.select()
                    }
                ), 0)
        }

        val maxAudios = mAudios.size
        if (maxAudios > 0 && !mAudioLoaded) {
            mAudioLoaded = true
            // At most 4 audio hits in the preview, added at the end of the content view.
            val max = if (maxAudios > 4) 4 else mAudios.size
            searchContentView.addView(
                SectionAdapter(
                    requireContext(),
                    ArrayList(mAudios.take(max)), audiosFavs,
                    requireContext().getString(R.string.home_audio_tab),
                    View.OnClickListener {
                        tabSearchMenu.getTabAt(2)?.select()
                    }
                )
            )
        }

        if (mAuthors.size > 0 && !mAuthorLoaded) {
            mAuthorLoaded = true
            mSectionCircled = SectionCircled(
                requireContext(), mAuthors, requireContext().getString(R.string.tv_authors),
                {
                    tabSearchMenu.getTabAt(3)?.select()
                }
            )
            // The author section is added one second later and is skipped if the view is gone by
            // then.
            Handler(Looper.getMainLooper()).postDelayed({
                if (view != null) searchContentView.addView(mSectionCircled)
            }, 1000)
        } else if (::mSectionCircled.isInitialized) {
            // An author section that already exists gets the updated map instead of a second
            // section.
            mSectionCircled.replaceData(mAuthors)
        }
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    override fun showSearchBooks(list: MutableList<Hits>) {
        // An empty answer only closes the loading dialog; existing results and sections stay.
        if (list.size == 0) {
            if (progressDialog.isShowing) progressDialog.dismiss()
            return
        }

        val dup = ArrayList(list)
        for (b in dup) {
            val src = b.source()
            src?.let {
                when {
                    // Hits with no source are dropped from both lists and from the authors.
                    it.isAudiobook -> mAudios.add(b)
                    else -> mBooks.add(b)
                }
            }

            src?.let { h ->
                h.author?.let {
                    // Thumbnail is preferred over cover, then an empty string. A repeated author
                    // keeps its place in the map but takes the later image.
                    val image = b.source()?.extensions?.thumbnail ?: b.source()?.extensions?.cover ?: ""
                    mAuthors[it] = image
                }
            }
        }

        // With no view yet, onViewCreated calls loadFavorites later because the presenter already
        // exists.
        if (view != null) loadFavorites()
    }

    override fun showMoreBooks(list: MutableList<Hits>) {
        // A page that arrives after the view is gone is dropped.
        if (!isDetached && view != null) {
            val books = ArrayList<Hits>()
            val audios = ArrayList<Hits>()
            for (b in list) {
                b.source()?.let {
                    if (it.isAudiobook) audios.add(b) else books.add(b)
                }

                // New authors go into the shared map, so the author grid or section shows them on
                // its next use.
                b.source()?.author?.let {
                    mAuthors[it] = b.source()?.extensions?.thumbnail
                        ?: b.source()?.extensions?.cover
                                ?: ""
                }
            }

            // Picks which half of the page to append from the selected tab's text; any tab other
            // than the audio one gets the text hits.
            when (tabSearchMenu.getTabAt(tabSearchMenu.selectedTabPosition)!!.text!!) {
                requireContext().getString(R.string.home_audio_tab) -> {
                    val favsAudios = favsFor(audios)
                    (searchRecyclerView.adapter as? SearchAdapter)?.let {
                        // Flags are added in the same batch as the hits so both lists keep the
                        // same length and order.
                        it.addAllFavs(favsAudios)
                        it.addAll(audios)
                    }
                }
                else -> {
                    val favsBooks = favsFor(books)
                    (searchRecyclerView.adapter as? SearchAdapter)?.let {
                        it.addAllFavs(favsBooks)
                        it.addAll(books)
                    }
                }
            }
            // Redraws the whole list, whatever the adapter type.
            searchRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    private fun buildFilterQuery(type: MediaType): String {
        // For "mar" and BOOK the result is ((title:"mar") OR (review:mar) OR (author:mar)) AND
        // (media_type:text).
        var query = "((title:\"$mTextSearched\") OR (review:$mTextSearched) OR (author:$mTextSearched))"
        query += type.filter()
        return query
    }

    private enum class MediaType {
        ALL, AUDIO, AUTHOR, BOOK, ARTICLE;

        /**
         * Gives the clause added to the query; ALL and AUTHOR add none, and BOOK and ARTICLE give
         * the same clause.
         */
        fun filter(): String {
            return when (this) {
                ALL -> ""
                AUDIO -> " AND (media_type:audio)"
                BOOK -> " AND (media_type:text)"
                ARTICLE -> " AND (media_type:text)"
                AUTHOR -> ""
            }
        }
    }

    override fun obtainFilter(aggregations: Aggregations) {
    }

    override fun enableFilters() {

    }

    companion object {
        /**
         * Author circle size in dp, used to work out grid columns.
         */
        private const val mAuthorCircleSize = 104f

        /**
         * Use this instead of the constructor so the query reaches onCreate through the arguments.
         */
        @JvmStatic
        fun newInstance(textSearched: String) =
            SearchResultFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", textSearched)
                }
            }
    }
}
