/*
 * Shows one collection of books and videos: a colored header with an optional image, title and
 * description, then a vertical list, and for all-digit collection ids a related-books section
 * added below it. The arguments read in onCreate decide the source: an all-digit endpoint is
 * fetched as a collection through Retrofit, and anything else goes through ApiLoader and is parsed
 * by hand. When a logged-in user has no cached favourites, loading waits until a
 * FavouritesLoadedEvent arrives over EventBus, and its handler calls loadBooks. favsFor then marks
 * which rows are favourites. onStop cancels both Retrofit calls and unregisters from the bus.
 */
package com.evlalio.leamos.screens

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.evlalio.leamos.R
import com.evlalio.leamos.components.SectionCollectionsForList
import com.evlalio.leamos.components.SectionVerticalAdapter
import com.evlalio.leamos.events.events.FavouritesDataLoadedEvent
import com.evlalio.leamos.events.events.FavouritesLoadedEvent
import com.evlalio.leamos.events.interfaces.FavouritesListener
import com.evlalio.leamos.home.components.CollectionService
import com.evlalio.leamos.home.core.models.AudioOrBookItem
import com.evlalio.leamos.home.core.models.CollectionNewHome
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.home.core.models.VideoItem
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.recommendation.RecommendationService
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.Network.ApiLoader

import de.greenrobot.event.EventBus

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Bundle key for the initial scroll offset; onCreate reads the same literal key into mScrollYInit.
 */
const val LIST_DISTANCE_Y = "arg1"

class BookListFragment : Fragment(), FavouritesListener {
    private var mDescription: String? = null
    private var mTitle: String? = null
    private var mImage: String? = null
    /**
     * Either an all-digit collection id or an ApiLoader endpoint; loadBooks dereferences it with
     * !!, so the argument must be present.
     */
    private var mEndpoint: String? = null
    private var mQuery: String? = null
    /**
     * Initial NestedScrollView offset in pixels; a value of zero also turns off the scroll-to-top
     * dismissal in onResume.
     */
    private var mScrollYInit: Int = 0
    /**
     * Kept so that onStop can cancel an in-flight request and onFailure can tell a cancel from a
     * real error.
     */
    private var mRetrofitCall: Call<CollectionNewHome>? = null
    private var mRecommendedCall: Call<JsonElement>? = null
    /**
     * Read by favsFor; replaced from User in onStart or from a FavouritesLoadedEvent.
     */
    private var mFavourites: ArrayList<Book> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing keys leave the fields null, or zero for the scroll offset; a null description or
        // image only hides that view later.
        arguments?.let { bundle ->
            mEndpoint = bundle.getString("{ENDPOINT}")
            mImage = bundle.getString("imageParent")
            mQuery = bundle.getString("{QUERY}")
            mTitle = bundle.getString("title")
            mDescription = bundle.getString("description")
            mScrollYInit = bundle.getInt("arg1")
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Registering on every start pairs with the unregister in onStop; any exception here,
            // including one from registration, is swallowed and leaves the list empty.
            EventBus.getDefault().register(this)
            if (User.isLoggedIn()) {
                mFavourites = User.getFavourites()
                // With no favourites cached, the list is not built yet: the FavouritesLoadedEvent
                // handler below sets mFavourites and calls loadBooks.
                if (mFavourites.isEmpty()) {
                    User.loadFavourites(requireActivity())
                } else {
                    loadBooks()
                }
            } else {
                loadBooks()
            }
        } catch (_: Exception) {
        }

    }

    override fun onStop() {
        // A cancelled call reaches onFailure with isCanceled true, which suppresses the error
        // toast; cancelling also keeps callbacks from touching a stopped fragment.
        mRecommendedCall?.cancel()
        mRetrofitCall?.cancel()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onStop()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_book_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // popBackStackImmediate removes this fragment synchronously.
        requireView().findViewById<ImageButton>(R.id.closeCollectionBtn)
            .setOnClickListener {
                activity?.supportFragmentManager?.popBackStackImmediate()
            }
        showHeader()
        // Both a null and an empty description collapse the view with GONE, so it takes no space.
        mDescription?.let { description ->
            if (description.isEmpty()) {
                requireView()
                    .findViewById<TextView>(R.id.collectionDescription).visibility = View.GONE
            } else {
                requireView()
                    .findViewById<TextView>(R.id.collectionDescription).text = description
                requireView()
                    .findViewById<TextView>(R.id.collectionDescription).visibility = View.VISIBLE
            }
        } ?: run {
            requireView()
                .findViewById<TextView>(R.id.collectionDescription).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Scrolling back to the top closes the screen, but only when it was opened with a nonzero
        // offset; with mScrollYInit at 0 the listener never pops.
        requireView()
            .findViewById<NestedScrollView>(R.id.bookListNestedSV)
            .setOnScrollChangeListener { _, _, scrollY, _, _ ->
                if (scrollY <= 0) {
                    if (mScrollYInit != 0) {
                        requireActivity().supportFragmentManager.popBackStackImmediate()
                    }
                }
            }
        // One second after resume the list scrolls to its opening offset; for example,
        // mScrollYInit 600 scrolls to y 600, and scrolling back to y 0 afterwards triggers the pop
        // above.
        Handler().postDelayed({
            // The view may already be gone when the delayed scroll runs
            view?.findViewById<NestedScrollView>(R.id.bookListNestedSV)?.let {
                it.smoothScrollTo(0, mScrollYInit)
            }
        }, 1000)
    }

    private fun showHeader() {
        // An empty URL, or one ending in "/null" in any letter case, hides the image; a null
        // mImage leaves the image as inflated.
        mImage?.let { url ->
            if (url.isEmpty() || url.endsWith("/null", true)) {
                requireView().findViewById<ImageView>(R.id.collectionImage)
                    .visibility = View.GONE
            } else {
                GlideApp.with(requireActivity())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(requireView().findViewById<ImageView>(R.id.collectionImage))
                requireView().findViewById<ImageView>(R.id.collectionImage)
                    .visibility = View.VISIBLE
            }
        }

        // The default background "#00FFFFFF" has alpha 00, so it is fully transparent, and the
        // font defaults to opaque black; Color.parseColor throws IllegalArgumentException for a
        // malformed color string.
        val backgroundColor = arguments?.getString("backgroundColor") ?: "#00FFFFFF"
        val fontColor = arguments?.getString("fontColor") ?: "#000000"

        val fontColorValue: Int = Color.parseColor(fontColor)
        val backgroundColorValue: Int = Color.parseColor(backgroundColor)
        mTitle?.let {
            requireView().findViewById<TextView>(R.id.collectionTitle).text = it
            requireView().findViewById<TextView>(R.id.collectionTitle)
                .setTextColor(fontColorValue)

        }

        val shape = GradientDrawable()
        // Converts 10dp to pixels for the screen density; at density 3.0 that gives 30px.
        val curveRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10F,
            requireContext().resources.displayMetrics
        )
        shape.setColor(backgroundColorValue)
        // cornerRadii holds x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners; only indexes 4 to 7 get the radius, so only the two bottom corners are rounded.
        shape.cornerRadii = (0..7).map { if (it > 3) curveRadius * 1.0F else 0F }.toFloatArray()

        requireView().findViewById<ConstraintLayout>(R.id.collectionHeader)
            .background = shape
    }

    private fun loadBooks() {
        // matches requires the whole string to be digits: "125" goes to the collection service
        // with sharing enabled, while a path like "a/b" hides the share button and uses ApiLoader.
        val mValidate = "\\d+".toRegex()
        if (mEndpoint!!.matches(mValidate)) {
            loadBooksFromJSON()
            requireView().findViewById<ImageButton>(R.id.collectionShareBtn)
                .setOnClickListener {
                    NavigationUtils.shareCollection(
                        requireActivity(),
                        mTitle!!,
                        mEndpoint!!.toInt()
                    )
                }
        } else {
            requireView().findViewById<ImageButton>(R.id.collectionShareBtn).visibility =
                View.INVISIBLE
            loadBooksFromAPI()
        }

    }

    private fun loadBooksFromJSON() {
        // The call is stored before enqueue so that onStop can cancel it and onFailure can check
        // isCanceled.
        mRetrofitCall = RetrofitClient().getRetrofitCollections().create(CollectionService::class.java)
            .getItemsFromCollection(mEndpoint!!)
        mRetrofitCall?.enqueue(object : Callback<CollectionNewHome> {
            override fun onResponse(
                call: Call<CollectionNewHome>,
                response: Response<CollectionNewHome>
            ) {
                // A null body, as Retrofit returns for an HTTP error status, or an empty items
                // list leaves the recycler untouched and requests no recommendations.
                val collection = response.body()
                collection?.items?.let { collectionItems ->
                    if (collectionItems.size > 0) {
                        val recycler = requireView().findViewById<RecyclerView>(R.id.booksListRecycler)
                        recycler.setHasFixedSize(true)
                        recycler.isNestedScrollingEnabled = true
                        // The adapter receives the items together with a list of favourite flags
                        // built by favsFor, matched index for index.
                        recycler.adapter = SectionVerticalAdapter(
                            recycler.context,
                            collectionItems,
                            favsFor(collectionItems)
                        )
                        // The first item seeds the related-books request; only the collection path
                        // adds recommendations.
                        createRecommendationInTheEnd(Book(collectionItems.first()))
                    }
                }

            }

            override fun onFailure(call: Call<CollectionNewHome>, t: Throwable) {
                // Calls cancelled in onStop skip the toast; every other failure shows it.
                if (mRetrofitCall == null ||
                    (mRetrofitCall != null
                            && !mRetrofitCall!!.isCanceled)
                )
                    Toast.makeText(
                        context,
                        "There was an issue in collection decode ...",
                        Toast.LENGTH_LONG
                    )
                        .show()
            }

        })
    }

    private fun loadBooksFromAPI() {
        val bookSearchLoader: ApiLoader =
            object : ApiLoader(activity, mEndpoint) {
                override fun onTokenExpired() {}
                override fun onConnectionError(statusCode: Int) {}
                override fun onNewContent(jsonObject: JSONObject) {
                    try {
                        // A response without a "books" key shows a no-books toast through
                        // runOnUiThread and stops.
                        if (!jsonObject.has("books")) {
                            requireActivity().runOnUiThread {
                                Toast.makeText(
                                    this@BookListFragment.context,
                                    resources.getString(R.string.error_no_books_in_collection),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                            return
                        }
                    } catch (e: Exception) {
                        // Reached if has() or the toast setup throws; for example, requireActivity
                        // throws when the fragment is detached.
                        EventsManager.reportCustomError(
                            activity,
                            R.string.error_list_books_screen,
                            e
                        )
                        return
                    }
                    try {
                        val bookList = ArrayList<NewHomeItem>()
                        // Every field is read with a get* call, so a single entry missing a key
                        // such as "isbn" or contributors[0] throws JSONException, drops the whole
                        // list and ends in the error_connect toast below.
                        val jSONArray: JSONArray = jsonObject.getJSONArray("books")
                        val length: Int = jSONArray.length()
                        var i = 0
                        while (i < length) {
                            val bookJSON: JSONObject = jSONArray.getJSONObject(i)

                            val item: NewHomeItem
                            // Only media_type "video" builds a VideoItem, with a string id and a
                            // JWtoken; every other type becomes an AudioOrBookItem with a numeric
                            // id and an isbn. Both kinds prefer the "webp" image and fall back to
                            // "jpeg".
                            if (bookJSON.getString("media_type") == "video") {
                                item = VideoItem(
                                    bookJSON.getString("id"),
                                    bookJSON.getString("JWtoken"),
                                    bookJSON.getString("title"),
                                    bookJSON.getJSONArray("contributors").getJSONObject(0)
                                        .getString("name"),
                                    bookJSON.getString("character"),
                                    bookJSON.getString("description"),
                                    if (bookJSON.getJSONObject("images").has("webp"))
                                        bookJSON.getJSONObject("images").getString("webp")
                                    else bookJSON.getJSONObject("images").getString("jpeg"),
                                    bookJSON.getString("media_type")
                                )
                            } else {
                                item = AudioOrBookItem(
                                    bookJSON.getLong("id"),
                                    bookJSON.getString("isbn"),
                                    bookJSON.getString("title"),
                                    bookJSON.getJSONArray("contributors").getJSONObject(0)
                                        .getString("name"),
                                    bookJSON.getString("description"),
                                    if (bookJSON.getJSONObject("images").has("webp"))
                                        bookJSON.getJSONObject("images").getString("webp")
                                    else bookJSON.getJSONObject("images").getString("jpeg"),
                                    bookJSON.getString("media_type")
                                )
                            }

                            bookList.add(item)
                            i++
                        }

                        val recycler = requireView().findViewById<RecyclerView>(R.id.booksListRecycler)
                        // The adapter is set on the UI thread, and favsFor lines the favourite
                        // flags up with bookList by index.
                        requireActivity().runOnUiThread {
                            recycler.setHasFixedSize(true)
                            recycler.adapter = SectionVerticalAdapter(
                                recycler.context,
                                bookList,
                                favsFor(bookList)
                            )
                        }

                    } catch (ex: Exception) {
                        // Showing the toast can itself fail when the fragment is detached, because
                        // requireActivity or resources then throw; that failure is reported
                        // instead.
                        try {
                            requireActivity().runOnUiThread{
                                Toast.makeText(
                                    activity,
                                    resources.getString(R.string.error_connect),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        } catch (e: Exception) {
                            EventsManager.reportCustomError(
                                activity,
                                R.string.error_list_books_screen,
                                e
                            )
                        }
                    }
                }

                override fun onNewContent(jsonArray: JSONArray) {

                }
            }
        // The query placeholder is filled only when a query was passed; limit 20 and offset 0 load
        // only the first 20 results, and nothing here loads further pages.
        if (mQuery != null) {
            bookSearchLoader.addParameter("{QUERY}", mQuery!!)
        }
        bookSearchLoader.addParameter("{LIMIT}", "20")
        bookSearchLoader.addParameter("{OFFSET}", "0")
        bookSearchLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns one flag per item, in the same order: true when an AudioOrBookItem's isbn matches
     * any favourite, and always false for videos. For example, [book isbn A, video, book isbn B]
     * with favourites {B} gives [false, false, true]. Empty input gives an empty list.
     */
    fun favsFor(books: ArrayList<NewHomeItem>): ArrayList<Boolean> {
        val favs = ArrayList<Boolean>(books.size)
        repeat(books.size) {
            favs.add(false)
        }
        var i = 0
        mFavourites.let { favourites ->

            books.forEach {
                // Non-video items are cast to AudioOrBookItem, and any other item type makes the
                // cast throw ClassCastException.
                if (it !is VideoItem) {
                    val test = favourites.any { fav ->
                        (it as AudioOrBookItem).isbn == fav.isbn
                    }
                    if (test) {
                        favs[i] = true
                    }
                }
                i++
            }
        }
        return favs
    }

    private fun createRecommendationInTheEnd(book: Book) {
        val service =
            RetrofitClient().getRetrofitInstanceRelated().create(RecommendationService::class.java)
        // No request is made when the seed book has no isbn.
        book.isbn?.let { isbn ->
            mRecommendedCall = service.getRecommendation(isbn)
            mRecommendedCall?.enqueue(object : Callback<JsonElement> {
                // A network failure is ignored, and the list stays without a related section.
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {

                }

                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    try {
                        val gson = Gson()
                        val jsonElement = response.body()
                        // The Gson tree is turned back into a string so that org.json can walk
                        // recommendations.categories.books; if a level is missing, JSONException
                        // is thrown, caught below and only logged.
                        val jsonString: String = gson.toJson(jsonElement)
                        val jsonObject = JSONObject(jsonString)
                        val jsonArray = jsonObject.getJSONObject("recommendations")
                            .getJSONObject("categories")
                            .getJSONArray("books")
                        // This is the fully qualified name because the imported Book is the one
                        // from com.evlalio.leamos.models.
                        val books = ArrayList<com.evlalio.leamos.home.core.models.Book>()
                        repeat(jsonArray.length()) {
                            val bookJson = jsonArray.getJSONObject(it)
                            // Each entry is parsed into models.Book first and then converted into
                            // the home.core.models.Book that the section expects.
                            val book = Book(bookJson)
                            books.add(com.evlalio.leamos.home.core.models.Book(book))
                        }
                        // Existing related sections are removed from the last index down, so
                        // earlier indexes stay valid; a second loadBooks, such as the one after
                        // the favourites event, therefore replaces the section instead of
                        // duplicating it.
                        val content = requireView().findViewById<LinearLayout>(R.id.collectionContent)
                        (content.childCount - 1 downTo 0)
                            .filter { content.getChildAt(it) is SectionCollectionsForList }
                            .forEach { content.removeViewAt(it) }
                        // The new section is appended at the end of collectionContent, after the
                        // list.
                        content.addView(
                            SectionCollectionsForList(
                                requireContext(),
                                resources.getString(R.string.tv_related_with),
                                books
                            )
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    override fun onEvent(event: FavouritesLoadedEvent?) {
        // A null event or a null book list is ignored; otherwise the favourites are stored and the
        // list is rebuilt on the UI thread, so favsFor sees them.
        event?.let { it ->
            it.books?.let {
                mFavourites = it
                requireActivity().runOnUiThread {
                    loadBooks()
                }
            }
        }
    }

    /**
     * Required by FavouritesListener; this screen does nothing with the detailed favourites data.
     */
    override fun onEvent(event: FavouritesDataLoadedEvent?) {
    }
}
