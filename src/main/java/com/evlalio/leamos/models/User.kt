/*
 * Keeps the signed-in user's book state in memory and reads profile fields from the shared
 * SessionManager. The state is four insertion-ordered maps of library loans, finished books,
 * favourites and fetched metadata, each keyed by isbn, or itemUpc when isbn is null. The network
 * methods start loaders on AsyncTask's thread pool. Their response handlers rewrite the maps and
 * then notify listeners through EventDispatcher. Library refresh retries through a counter shared
 * across calls, and favourites move through load, add, remove and metadata fetch. Reader
 * activation and deactivation pass the session email and tokens to GVReaderService.
 */
package com.evlalio.leamos.models

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import android.widget.Toast
import com.evlalio.leamos.R
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.LogError
import com.evlalio.leamos.utils.Network.ApiLoader
import com.evlalio.leamos.utils.Network.BaseResfullApiLoader
import com.evlalio.leamos.utils.Network.HttpRequester
import com.evlalio.leamos.utils.Network.RequestParams
import com.evlalio.leamos.utils.Network.UrlsFactory
import com.evlalio.leamos.utils.SessionManager
import com.rennevio.gvreader.GVReaderService
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A Kotlin object, so one instance holds this state for the whole process; its maps keep insertion
 * order, so every list returned below follows the order in which books were put in.
 */
object User {
    const val JSON_USER_ID = "id"
    const val JSON_USER_NICKNAME = "nickname"
    const val JSON_USER_NAME = "name"
    const val JSON_USER_EMAIL = "email"
    const val JSON_USER_AVATAR = "picture"
    const val JSON_USER_CUSTOMER_ID = "customer_id"
    const val JSON_USER_KIDS = "kidsMode"
    const val JSON_USER_ID_TOKEN = "access_token"
    const val JSON_USER_MYBOOK_FLAG = "access_mybookflag"
    const val JSON_USER_SOCIAL_NETWORK = "social_network"
    const val JSON_USER_SOCIAL_TOKEN = "social_token"
    const val JSON_USER_PUSH_TOKEN = "push_token"
    const val JSON_USER_ACCESS_TOKEN = "id_token"
    const val JSON_USER_AMAZON_COGNITO_TOKEN = "cognito_token"
    const val JSON_USER_CELLPHONE = "movil"
    const val JSON_USER_PHONE = "telefono"
    const val JSON_USER_ADDR_CITY = "ciudad"
    const val JSON_USER_ADDR_STREET = "direcCalle"
    const val JSON_USER_ADDR_NUMBER = "direcNum"
    const val JSON_USER_ADDR_EXTRA = "direcOtros"
    const val JSON_USER_ADDR_COUNTRY = "country"
    const val JSON_USER_ADDR_POSTAL_CODE = "codPostal"
    const val JSON_USER_ADDR_STATE = "estado"
    const val JSON_USER_PASSWORD = "password"
    const val JSON_USER_BIRTH_DATE = "birthdate"
    const val JSON_USER_FAVOURITES = "favorites"
    const val JSON_USER_SUBSCRIPTIONS = "subscriptions"
    /**
     * JSON_USER_SUBSCRIBED and JSON_USER_SUBSCRIPTION_STATUS hold the same key string, so code
     * using either one reads the same JSON field.
     */
    const val JSON_USER_SUBSCRIBED = "subscribed"
    const val JSON_USER_SUBSCRIPTION_STATUS = "subscribed"
    const val JSON_USER_FREE_TRIAL = "isFree"
    const val JSON_USER_LOGIN = "login"
    const val JSON_USER_USERNAME = "username"
    const val JSON_USER_UPDATED_AT = "updated_at"
    const val JSON_USER_GENDER = "gender"
    const val JSON_USER_LAST_NAME = "family_name"
    const val JSON_USER_MIDDLE_NAME = "middle_name"
    const val JSON_USER_FIRST_NAME = "given_name"
    const val JSON_USER_FACEBOOK_ID = "facebookId"
    const val JSON_USER_FACEBOOK_TOKEN = "token"
    const val JSON_USER_CUSTOMER = "customer"
    const val JSON_USER_NEWSLETTER = "success"
    const val FIRST_NOTIFICATION = "first_noti"
    const val SECOND_NOTIFICATION = "second_noti"
    const val LIBRARY_COLLECTION = "0"
    const val USER_READING_BRIGHTNESS = "user_reading_brightness"
    const val USER_READING_FONT_SIZE = "user_reading_font_size"
    const val USER_READING_MARGINS = "user_reading_margins"
    const val USER_READING_NIGHT_MODE = "user_reading_night_mode"

    /**
     * Retry counter for refreshBookFromLibrary. It goes back to 0 after a response with
     * "items" has been processed or the retries for a missing "items" key run out.
     */
    private var mRefreshAttemps = 0
    /**
     * Library loans; updateLibrary replaces the whole content, and addBookToLibrary decides which
     * copy wins when a key repeats.
     */
    private val mLibraryBooks: MutableMap<String, Book> = LinkedHashMap()
    /**
     * Finished books; updateFinished fills it, and on a repeated key the later book wins.
     */
    private val mFinishedBooks: MutableMap<String, Book> = LinkedHashMap()
    /**
     * Favourites; loadFavourites fills it, addFavourite and removeFavourite change it locally once
     * the server has answered.
     */
    private val mFavouriteBooks: MutableMap<String, Book> = LinkedHashMap()
    /**
     * Book metadata from the book-info endpoint; clearLibrary does not empty it.
     */
    private val mBooksMetadata: MutableMap<String, Book> = LinkedHashMap()

    /**
     * Set through setCurrentBook or, on a hit, by getBookByIsbn; currentBookInFavourites reads it.
     */
    private var currentBook: Book? = null
    @JvmStatic
    fun getCurrentBook() = currentBook
    @JvmStatic
    fun setCurrentBook(book: Book?) { currentBook = book }

    /**
     * Empty strings and the literal text "null" count as missing. First "First" and last "Last"
     * give "First Last", only a last name gives "Last", and with neither the session userName is
     * used. If all three are missing, the email is returned.
     */
    val fullname: String
        get() {
            val sm = SessionManager.shared
            var fname: String? = null
            if (sm.userFirstName != "" && sm.userFirstName != "null") { fname = sm.userFirstName }
            if (sm.userLastName != "null" && sm.userLastName != "") {
                fname = (if (fname != null) "$fname " else "") + sm.userLastName
            }
            if (fname == null && sm.userName != "null" && sm.userName != "") {
                fname = sm.userName
            }
            return fname ?: email
        }

    /**
     * Copies the values into a new list, so callers can reorder it without touching the map; the
     * Book objects themselves are shared.
     */
    @JvmStatic
    fun getBooks(): ArrayList<Book> =
        ArrayList(mLibraryBooks.values)

    @JvmStatic
    val finished: ArrayList<Book>
        get()  = ArrayList(mFinishedBooks.values)

    @JvmStatic
    fun getFavourites(): ArrayList<Book> =
        ArrayList(mFavouriteBooks.values)

    @JvmStatic
    val metadata: ArrayList<Book>
        get() = ArrayList(mBooksMetadata.values)

    /**
     * Throws if no current book is set or if it has neither isbn nor itemUpc; returns null when
     * the current book is not a favourite. The key follows the same isbn-else-itemUpc rule used
     * when favourites are stored.
     */
    val currentBookInFavourites: Book?
        get() {
            if (currentBook != null) {
                val id = currentBook!!.isbn ?: currentBook!!.itemUpc ?: throw IllegalStateException("ISBN or ItemUPC are null or empty")

                return mFavouriteBooks[id]
            } else {
                throw IllegalStateException("Current book for user wasn't set")
            }
        }

    /**
     * Only a hit changes currentBook; a miss returns null and leaves the previous current book in
     * place.
     */
    @JvmStatic
    fun getBookByIsbn(id: String): Book? {
        return mLibraryBooks[id]?.apply {
            currentBook = this
        }
    }

    /**
     * Walks the favourites in their map order and returns their cached metadata; favourites
     * without cached metadata are skipped, so the result can be shorter than getFavourites().
     */
    @JvmStatic
    val favsMetadata: ArrayList<Book>
        get() {
            val books = ArrayList<Book>()
            for (id in mFavouriteBooks.keys) {
                mBooksMetadata[id]?.let {
                    books.add(it)
                }
            }
            return books
        }

    @JvmStatic
    fun getFavoriteBookByIsbn(isbn: String): Book? {
        return mFavouriteBooks[isbn]
    }

    @JvmStatic
    fun getMetadataByBookIsbn(id: String): Book? {
        return mBooksMetadata[id]
    }

    /**
     * Checks if book isn't added to library yet and adds it, otherwise replaces it
     * when the new one expires later, or copies the new loan data into the existing one
     *
     * @param book Book to be added for library
     */
    @JvmStatic
    fun addBookToLibrary(book: Book) {
        // A book with both isbn and itemUpc null is dropped without notice.
        val key = book.isbn ?: book.itemUpc
        if (key != null) {
            val result = mLibraryBooks[key]
            if (result == null) {
                mLibraryBooks[key] = book
            } else {
                // With both expirations set, the new book replaces the stored one only when its
                // expiration is strictly later. Equal or earlier dates, or a string that fails to
                // parse, keep the stored book unchanged.
                if (result.expiration != null && book.expiration != null) {
                    val format = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                    try {
                        val oldDate = format.parse(result.expiration)
                        val newDate = format.parse(book.expiration)
                        if (newDate != null && oldDate != null && newDate.after(oldDate)) {
                            mLibraryBooks[key] = book
                        }
                    } catch (e: ParseException) {
                        // Ignore date parsing exception
                    }

                } else {
                    // At least one expiration is null here, so the loan fields are copied into the
                    // stored object instead of replacing it. Its other fields stay, and any
                    // reference already held to that object, such as currentBook, sees the new
                    // values.
                    result.expiration = book.expiration
                    result.expired = book.expired
                    result.image = book.image
                    result.deliveryId = book.deliveryId
                    result.setJobStatus(book.getJobStatus())
                    result.setLink(book.getLink())
                    result.loanId = book.loanId
                    result.orderItemId = book.orderItemId
                    result.sample = book.sample
                }
            }
        }
    }

    @JvmStatic
    fun addBookMetadata(book: Book) {
        // Copies favouriteId from the matching favourite so a book taken from metadata can still
        // be passed to removeFavourite, which needs that id. Any earlier metadata under the same
        // key is overwritten.
        val key = book.isbn ?: book.itemUpc
        if (key != null) {
            val result = mFavouriteBooks[key]
            if (result != null)
                book.favouriteId = result.favouriteId
            mBooksMetadata.put(key, book)
        }
    }

    @JvmStatic
    fun isNotInMetadataLibrary(book: Book): Boolean {
        // Looks up by isbn only; a book with a null isbn finds no entry and so reports true.
        return mBooksMetadata[book.isbn] == null
    }

    /**
     * Searches for book inside library and removes it from list if exists
     *
     * @param book Book to be searched for and removed if found
     */
    @JvmStatic
    fun removeBookFromLibrary(book: Book) {
        // Removes by isbn only; a null isbn matches no key and nothing is removed.
        mLibraryBooks.remove(book.isbn)
    }

    /**
     * Searches for book inside finished books and removes it from list if exists
     *
     * @param book Book to be searched for and removed if found
     */
    @JvmStatic
    fun removeFinishedBook(book: Book) {
        mFinishedBooks.remove(book.isbn)
    }

    /**
     * Clears any book that user has in his library, finished books and favourites
     */
    fun clearLibrary() {
        // Metadata and currentBook are left untouched, so cached metadata survives a cleared
        // library.
        mLibraryBooks.clear()
        mFinishedBooks.clear()
        mFavouriteBooks.clear()
    }

    /**
     * Update books that user has in his library after new fetch of library data
     *
     * @param books Updated books list
     */
    fun updateLibrary(books: ArrayList<Book>) {
        // Goes through addBookToLibrary so that repeated keys in the list are resolved by its
        // expiration rule rather than by list order alone.
        mLibraryBooks.clear()
        for (book in books) {
            addBookToLibrary(book)
        }
    }

    /**
     * Update finished books that user has in his library after new fetch of library data
     *
     * @param books Updated books list
     */
    fun updateFinished(books: ArrayList<Book>) {
        // No expiration comparison here: for a repeated key the later book in the list replaces
        // the earlier one.
        mFinishedBooks.clear()
        for (book in books) {
            val key = book.isbn ?: book.itemUpc
            if (key != null)
                mFinishedBooks[key] = book
        }
    }

    /**
     * Checks if the session holds an access token or an id token
     *
     * @return true if user is logged in
     */
    @JvmStatic
    fun isLoggedIn(): Boolean {
            val sm = SessionManager.shared
            // Either token being non-empty is enough.
            return sm.accessToken != "" || sm.idToken != ""
        }

    /**
     * Get user email
     *
     * @return String email
     */
    @JvmStatic
    val email: String
        get() {
            val sm = SessionManager.shared
            return sm.userEmail
        }

    /**
     * Get the stored salted hash of the user password (see SessionManager.matchesPassword)
     *
     * @return String password hash
     */
    @JvmStatic
    val password: String
        get() {
            val sm = SessionManager.shared
            return sm.userPassword
        }

    /**
     * Get user address country
     *
     * @return String address country
     */
    @JvmStatic
    val addrCountry: String
        get() {
            val sm = SessionManager.shared
            return sm.userAddrCountry
        }

    /**
     * Checks if test user is being used by looking for "datalogics" in the email
     *
     * @return true if test user
     */
    @JvmStatic
    val isTest: Boolean
        get() {
            val sm = SessionManager.shared
            // The match is case-sensitive.
            return sm.userEmail.contains("datalogics")
        }

    /**
     * Activate user in Reader
     *
     * @param context context activity
     */
    @JvmStatic
    fun activate(context: Context) {
        val sm = SessionManager.shared
        // Activation runs only when no account exists yet for the session email; with an existing
        // account this method does nothing.
        val account = Account.getAccountByName(context, sm.userEmail)
        if (account == null) {
            when {
                // Both the email and the id token must be non-empty. Otherwise the user sees a
                // toast and two error reports are sent instead.
                sm.userEmail.isNotEmpty() && sm.idToken.isNotEmpty() -> GVReaderService.activation(
                        context,
                        GVReaderService.Provider.BajaLibros,
                        sm.userEmail,
                        sm.idToken)
                else -> {
                    Toast.makeText(context, context.resources.getString(R.string.error_user_activation), Toast.LENGTH_SHORT).show()
                    EventsManager.storeGVReaderError(context, context.resources.getString(R.string.error_reader_activation), sm.userEmail)
                    EventsManager.reportCustomError(context, R.string.error_user_activation, context.resources.getString(R.string.error_user_empty), null)
                }
            }
        }
    }

    /**
     * Deactivate user in Reader
     *
     * @param context context activity
     */
    @JvmStatic
    fun deactivate(context: Context) {
        // The local account is deleted before the reader is asked to deactivate, using the session
        // email and the stored password value.
        Account.deleteAccount(context, email)
        GVReaderService.deactivate(context, GVReaderService.Provider.BajaLibros, email, password)
    }

    /**
     * Deactivate ALL users inside of Reader
     *
     * @param context context activity
     */
    fun deactivateAllUsers(context: Context?) {
        GVReaderService.deactivateAllUsers(context)
    }

    /**
     * Check and if the book exists inside the library it's refreshed.
     *
     * @param existingBook book
     */
    @JvmStatic
    fun refreshBookFromLibrary(context: Activity, existingBook: Book) {
        // The same start time goes to every logGetURL call made while handling this response.
        val time = Date().time
        // Only the JSONObject handler does work; the array, connection-error and token-expired
        // callbacks are empty.
        val loader = object : ApiLoader(context, UrlsFactory.getLibraryUrl()) {
            override fun onNewContent(data: JSONArray) {
                // No implementation yet
            }

            override fun onConnectionError(statusCode: Int) {
                // No implementation yet
            }

            override fun onNewContent(data: JSONObject) {
                try {
                    var refreshed: Book? = null
                    val recents = ArrayList<Book>()
                    if (data.has("items")) {
                        val items = data.getJSONArray("items")
                        var isFound = false
                        var i = 0
                        val len = items.length()
                        while (i < len) {
                            val book: Book
                            try {
                                // An item that cannot be parsed as a Book is skipped and the scan
                                // goes on.
                                book = Book(items.getJSONObject(i))
                            } catch (ex: JSONException) {
                                i++
                                continue
                            }

                            if (!isFound) {
                                // A response item's itemUpc is compared with the existing book's
                                // isbn, and only an item whose expired value is "0" counts. The
                                // loop stops at the first such match.
                                if (book.itemUpc == existingBook.isbn && book.expired != null && book.expired == "0") {
                                    // The fresh copy takes its kids flag from the session kids
                                    // mode ("1" or "0") and its job id from the existing book.
                                    book.kids = if (SessionManager.shared.isKidsMode) "1" else "0"
                                    book.setJobId(existingBook.getJobId())
                                    recents.add(book)
                                    EventsManager.logGetURL(true, time, book, null)
                                    refreshed = book
                                    isFound = true
                                    break
                                }
                            }
                            i++
                        }
                        if (!isFound) {
                            // Each miss sleeps 250 ms on the callback thread and then starts a new
                            // request; the return skips the rebuild below. The counter goes
                            // 0→1→2→3. A fourth miss falls through, resets it and rebuilds the
                            // library without the existing book, and no event is sent because
                            // refreshed is still null.
                            if (mRefreshAttemps < 3) {
                                mRefreshAttemps += 1
                                Thread.sleep(250)
                                val reason = "{reason: \"item not found\",\n" + " attempt: $mRefreshAttemps}"
                                EventsManager.logGetURL(false, time, existingBook, LogError(-1, reason))
                                refreshBookFromLibrary(context, existingBook)
                                return
                            }
                        }
                        mRefreshAttemps = 0
                        // ADd current library books to recents
                        for (book in mLibraryBooks.values) {
                            // Library books with a null itemUpc are kept in recents as well,
                            // unless they are the book being refreshed.
                            if (book.itemUpc != existingBook.isbn && book.isbn != existingBook.isbn) {
                                recents.add(book)
                            }
                        }
                        // The refreshed book comes first, followed by the earlier library entries
                        // in their old order. Other items in the response are not added; only the
                        // matched one is taken from it.
                        updateLibrary(recents)
                        // Listeners hear about the refresh only when a matching item was found.
                        refreshed?.let {
                            EventDispatcher.libraryRefreshed(it)
                        }
                    } else {
                        // With no "items" key the retry waits longer, 1000 ms, and nothing is
                        // dispatched while retries remain.
                        if (mRefreshAttemps < 3) {
                            mRefreshAttemps += 1
                            Thread.sleep(1000)
                            val reason = "{reason: \"item not found\",\n" +
                                    "first_book: \"true\", attempt: $mRefreshAttemps}"
                            EventsManager.logGetURL(false, time, existingBook, LogError(-1, reason))
                            refreshBookFromLibrary(context, existingBook)
                        } else {
                            // Once the retries for a missing "items" key run out, listeners are
                            // told with null.
                            mRefreshAttemps = 0
                            EventDispatcher.libraryRefreshed(null)
                        }
                    }
                } catch (ex: Exception) {
                    // Any failure in this handler, JSON errors and an interrupted sleep included,
                    // sends a null refresh and logs the message.
                    EventDispatcher.libraryRefreshed(null)
                    val msg = ex.localizedMessage
                    EventsManager.logGetURL(false, time, existingBook, LogError(-1, msg))
                }

            }

            override fun onTokenExpired() {
                // No implementation yet
            }
        }

        // All requests in this object run on AsyncTask's shared thread pool, so their callbacks
        // work on the same maps.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @JvmStatic
    fun loadFavourites(context: Context) {
        val loader = object : ApiLoader(context, UrlsFactory.getUserFavouritesUrl()) {
            override fun onNewContent(data: JSONObject) {
                // The map is emptied before parsing, so a malformed response leaves no favourites.
                mFavouriteBooks.clear()
                try {
                    val genbooks = data.getJSONArray(JSON_USER_FAVOURITES)

                    for (i in 0 until genbooks.length()) {
                        try {
                            val favourite = genbooks.getJSONObject(i)
                            val book = Book(favourite)
                            // The favourite id is taken from the server record's own id; books
                            // without isbn and itemUpc are not stored.
                            book.setFavourite("1")
                            book.favouriteId = book.id.toString()
                            val key = book.isbn ?: book.itemUpc
                            if (key != null)
                                mFavouriteBooks[key] = book
                        } catch (ex: JSONException) {
                            continue
                        }

                    }
                } catch (ex: Exception) {
                    // Errors are reported only while a token exists, so failures after logout stay
                    // silent.
                    if (isLoggedIn()) {
                        EventsManager.reportCustomError(context, R.string.error_load_favourites, ex)
                    }
                } finally {
                    // Runs on success and on failure, so listeners always get the current list,
                    // which may be empty.
                    EventDispatcher.favouritesLoaded(ArrayList(mFavouriteBooks.values))
                }
            }

            override fun onNewContent(data: JSONArray) {
                // No implementation
            }

            override fun onConnectionError(statusCode: Int) {
                // No implementation yet
            }

            override fun onTokenExpired() {
                // No implementation yet
            }
        }

        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Add book to favourties
     * @param activity Activity to get resources needed
     * @param book book metadata to be added to favourites
     */
    @JvmStatic
    fun addFavourite(activity: Context, book: Book) {
        // The body sends the catalog item id, isbn and a fixed type_id of "1" to the favourites
        // URL.
        object : BaseResfullApiLoader() {
            override fun doRequest(req: HttpRequester) {
                val post = RequestParams().apply {
                    url = UrlsFactory.getUserFavouritesUrl()
                }

                try {
                    val json = JSONObject().apply {
                        put("catalogitem_id", book.catalogItemId)
                        put("isbn", book.isbn)
                        put("type_id", "1")
                    }

                    post.setPlainBody(json.toString())
                } catch (e: Exception) {
                    EventsManager.reportCustomError(activity, R.string.error_add_favourite, e)
                }

                // The raw access token is sent as the Authorization header.
                req.addHeader("Authorization", SessionManager.shared.accessToken)
                req.post(post)
            }

            /**
             * This handler does not set book.favouriteId, so removeFavourite on this same object
             * does nothing until the id is filled in elsewhere, for example by a reload.
             */
            override fun handleResponse(req: HttpRequester) {
                try {
                    if (req.response != null) {
                        val json = req.response

                        // Assume success
                        val key = book.isbn ?: book.itemUpc
                        if (key != null)
                            mFavouriteBooks[key] = book
                        // Notify listeners
                        EventDispatcher.libraryRefreshed(null)
                        EventsManager.logFavoriteBook(book)
                        // Process response
                        if (JSONObject(json).has("message")) {
                            Toast.makeText(activity, activity.getString(R.string.btn_favorite_response), Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    EventsManager.reportCustomError(activity, R.string.error_add_favourite, e)
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @JvmStatic
    fun removeFavourite(activity: Context, book: Book) {
        // Without a non-empty favouriteId no request is sent and no event is dispatched.
        if (book.favouriteId != null && !book.favouriteId!!.isEmpty()) {

            object : BaseResfullApiLoader() {
                override fun doRequest(req: HttpRequester) {
                    val delete = RequestParams()
                    // The DELETE targets the favourite's own id, not the book's isbn.
                    delete.url = UrlsFactory.getUserFavouritesIdUrl(book.favouriteId)

                    req.addHeader("Authorization", SessionManager.shared.accessToken)
                    req.addHeader("x-client-auth", "CLIENT_AUTH_PLACEHOLDER")
                    req.delete(delete)
                }

                override fun handleResponse(req: HttpRequester) {
                    try {
                        if (req.response != null) {
                            val json = req.response
                            // Assume success
                            val key = book.isbn ?: book.itemUpc
                            if (key != null)
                                // Local removal uses the isbn-else-itemUpc key, matching how
                                // favourites are stored.
                                mFavouriteBooks.remove(key)
                            // Notify listeners
                            EventDispatcher.favouritesLoaded(ArrayList(mFavouriteBooks.values))
                            if (JSONObject(json).has("message")) {
                                Toast.makeText(activity, activity.getString(R.string.btn_favorite_eliminar), Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        EventsManager.reportCustomError(activity, R.string.error_remove_favourite, e)
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    @JvmStatic
    fun loadFavouritesData(activity: Context, books: ArrayList<Book>) {
        // Books whose metadata is already cached only get their favouriteId copied across. Their
        // isbns are left out of the request.
        val keys = ArrayList<String?>()
        for (eachBook in books) {
            when (mBooksMetadata[eachBook.isbn]) {
                null -> keys.add(eachBook.isbn)
                else -> {
                    mBooksMetadata[eachBook.isbn]?.favouriteId = eachBook.favouriteId
                }
            }
        }
        // When every book is cached, an empty list is dispatched at once and no request is made.
        if (keys.isEmpty()) {
            EventDispatcher.favouritesDataLoaded(ArrayList())
            return
        }
        // For isbns "111" and "222" the request asks for "111,222".
        val isbns = TextUtils.join(",", keys)

        val loader = object : ApiLoader(activity, UrlsFactory.getBookInfoUrl(isbns)) {

            override fun onNewContent(data: JSONObject) {
                if (data.has("books")) {
                    try {
                        // Set book data info responses to existing favourite IDs
                        val items = data.getJSONArray("books")
                        var i = 0
                        val size = items.length()
                        while (i < size) {
                            // A non-object entry throws here and ends the loop in the catch below;
                            // metadata added for earlier entries stays.
                            val book = items.get(i) as JSONObject
                            val favouriteBook = Book(book)
                            val key = favouriteBook.isbn
                            // The favourites lookup here uses isbn only, and addBookMetadata then
                            // repeats it under its isbn-else-itemUpc key.
                            val result = mFavouriteBooks[key]
                            favouriteBook.favouriteId = result?.favouriteId
                            User.addBookMetadata(favouriteBook)
                            i += 1
                        }
                        // Notify listeners and update data
                        EventDispatcher.favouritesDataLoaded(books)
                    } catch (e: Exception) {
                        // On failure only a toast is shown; no favouritesDataLoaded event is sent.
                        Toast.makeText(activity, activity.resources.getString(R.string.error_connect), Toast.LENGTH_SHORT).show()
                    }

                } else {
                    // A response without "books" is reported as an empty result.
                    EventDispatcher.favouritesDataLoaded(ArrayList())
                }
            }

            override fun onNewContent(data: JSONArray) {
                // Not implemented
            }

            override fun onConnectionError(statusCode: Int) {
                // Not implemented
            }

            override fun onTokenExpired() {
                // Not implemented
            }
        }

        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
