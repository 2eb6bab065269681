/*
 * Models a catalogue or loan title that is filled from several sources: home-screen items, search
 * hits, catalogue JSON and a per-user record kept in a synced Cognito dataset named "bookStatus".
 * The secondary constructors copy fields directly, while update and processCognitoData fill only
 * fields that are still null, so whichever source runs first wins. Status checks such as isSample,
 * hasDRM, isActive and hasExpired read the string flags those sources leave behind. persistBook
 * and removeInfo write or delete the stored record on a new thread, and loadReadingData reads it
 * back under the same isbn-or-itemUpc key.
 */
package com.evlalio.leamos.models

import android.os.Environment
import android.os.Handler
import com.amazonaws.mobileconnectors.cognito.Dataset
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback
import com.google.gson.Gson
import com.evlalio.leamos.home.core.models.AudioOrBookItem
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.home.core.models.VideoItem
import com.evlalio.leamos.models.hits.Source
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Natural order comes from compareTo (itemUpc, then isbn), while the equals overload matches
 * across both keys.
 */
class Book() : Comparable<Book> {
  /**
   * Holds whatever id the source gave: a String from JSON, or the home item's id. update derives
   * it from itemUpc or isbn when absent, and Image ids use its toString, or "1" when it is null.
   */
  var id: Any? = null
  var isbn: String? = null
  var catalogId: String? = null
  var catalogItemId: String? = null
  var format: String? = null

  var title: String? = null
    set(mTitle) {
      // Every assignment strips each "[s] " marker, so a stored title never contains it; the !!
      // means the assigned value must be non-null.
      field = mTitle!!.replace("[s] ", "")
    }
  var description: String? = null
  var published: Boolean? = null
  var language: Language? = null
  var image: Image? = null

  var publishers: ArrayList<Publisher>? = null
  var contributors: ArrayList<Contributor>? = null
  var categories: ArrayList<Category>? = null
  var tags: ArrayList<Tag>? = null
  var distributionRights: ArrayList<DistributionRight>? = null
  var genres: ArrayList<Genre>? = null
  var samples: ArrayList<Sample>? = null


  /**
   * Set only from the synced record in processCognitoData, and removeLoanData leaves it in place.
   */
  var loanId: String? = null
  var deliveryId: String? = null
  var orderItemId: String? = null
  var created: String? = null
  var modified: String? = null

  /**
   * Flag string in which only "1" means DRM; when it is non-null, hasDRM ignores
   * distributionRights.
   */
  var dRM: String? = null

  var itemUpc: String? = null
  var kids: String? = null
  var origin: String? = null
  var type: String? = null
  var expiration: String? = null
  var expired: String? = null
  /**
   * update stores the JSON integer as text and the Source constructor copies isSample; isSample
   * treats only "1" as a sample.
   */
  var sample: String? = null
  var parentId: String? = null
  var token: String? = null
  var character: String? = null
  var editorial: String? = null
  var release: String? = null
  var pageFrom: String? = null
  var pageTo: String? = null
  var page: String? = null
  var pageEpubCfi: String? = null
  var scale: String? = null
  var favouriteId: String? = null
  var part: String? = null
  var chapter: String? = null
  var position: String? = null
  var chapterDuration: String? = null

  /**
   * Both lists are created lazily by addBookmark and addHighlight, so null means nothing was
   * added; only those methods can change them.
   */
  var bookmarkList: ArrayList<String>? = null
    private set
  var highlightList: ArrayList<String>? = null
    private set

  private var favourite: String? = null

  private var mAuthor: String? = null

  private var mReturnable: String? = null

  private var mJobId: String? = null
  private var mJobStatus: String? = null

  private var mLink: String? = null


  // Falls back to the first contributor when no usable author is stored
  val author: String?
    get() {
    // A stored author that is empty or the literal text "null" counts as missing. For example,
    // mAuthor "null" with contributors [X] yields X's name, and with no contributors it yields "".
    return if (mAuthor != null
        && mAuthor!!.isNotEmpty()
        && mAuthor != "null") {
      mAuthor
    } else if (contributors != null && contributors!!.isNotEmpty()) {
      contributors!![0].name
    } else {
      ""
    }
  }

  fun setAuthor(mAuthor: String?) {
    this.mAuthor = mAuthor
  }

  /**
   * Defaults to "0" when no returnable flag was set, unlike the job getters below, which default
   * to "".
   */
  fun getReturnable() = mReturnable ?: "0"

  fun setReturnable(mReturnable: String?) {
    this.mReturnable = mReturnable
  }

  fun getJobId() = mJobId ?: ""

  fun setJobId(mJobId: String?) {
    this.mJobId = mJobId
  }

  /**
   * update reads this from the JSON "status" key, and the home-Book constructor sets it to
   * "COMPLETED" when a link exists.
   */
  fun getJobStatus() = mJobStatus ?: ""

  fun setJobStatus(mJobStatus: String?) {
    this.mJobStatus = mJobStatus
  }

  fun getLink() = mLink

  fun setLink(mLink: String?) {
    this.mLink = mLink
  }

  fun setFavourite(favourite: String?) {
    this.favourite = favourite
  }

  /**
   * Builds a path in the leamos folder on external storage: hasDRM true gives isbn.ascm, otherwise
   * isbn plus format. For example, isbn "123" with format "epub" and dRM "0" gives
   * .../leamos/123.epub. With dRM and distributionRights both null it is .ascm.
   */
  val downloadPath: String
    get() = if (hasDRM()) Environment.getExternalStorageDirectory().toString() + "/leamos/" + isbn + ".ascm" else Environment.getExternalStorageDirectory().toString() + "/leamos/" + isbn + "." + format

  /**
   * Copies the fields every home item has. isbn and itemUpc get the same value only for audio or
   * book items, and token and character only for videos, so other kinds keep them null.
   */
  constructor(book: NewHomeItem) : this() {
    if (book is AudioOrBookItem) {
      this.isbn = book.isbn
      this.itemUpc = book.isbn
    }
    if (book is VideoItem) {
      this.token = book.token
      this.character = book.character
    }
    this.id = book.id
    this.title = book.title.replace("[s] ", "")
    this.mAuthor = book.author
    this.image = Image(this.id?.toString() ?: "1", null, book.image)
    this.description = book.description
    this.type = book.type
  }

  /**
   * itemUpc also fills isbn, so both identity keys match. A non-null link marks the book as ready:
   * getJobStatus then returns "COMPLETED" and getJobId is non-empty.
   */
  constructor(book: com.evlalio.leamos.home.core.models.Book) : this() {
    this.title = book.title.replace("[s] ", "")
    this.mAuthor = book.author
    this.isbn = book.itemUpc
    this.itemUpc = book.itemUpc
    this.format = book.format
    this.id = book.id
    this.kids = book.kids
    this.expiration = book.expiration
    this.expired = book.expired
    this.image = Image(this.id?.toString() ?: "1", null, book.imageUrl)
    this.dRM = book.drm
    this.sample = book.sample.toString()
    this.parentId = book.parentId
    if (book.link != null) {
      this.mLink = book.link
      this.orderItemId = book.orderItemId
      this.mJobId = "job_id"
      this.mJobStatus = "COMPLETED"
    }
  }

  /**
   * Maps a search hit's catalogue ids and media fields; its isbn also seeds itemUpc.
   */
  constructor(source: Source) : this() {
    this.title = source.title.replace("[s] ", "")
    this.catalogId = source.catalogId
    this.catalogItemId = source.catalogItemId
    this.format = source.mediaFormat
    this.type = source.mediaType
    this.mAuthor = source.author
    isbn = source.isbn
    itemUpc = source.isbn
    sample = source.isSample
    dRM = source.drm
  }

  constructor(book: JSONObject) : this() {
    this.update(book)
  }


  /**
   * Fills only fields that are still null, so values set by a constructor or an earlier call are
   * kept. A JSONException, for example a key present with the wrong type, is printed and ends the
   * pass, which leaves every later field unset.
   */
  fun update(book: JSONObject) {
    try {

      if (this.id == null && book.has(JSON_BOOK_ID)) {
        this.id = book.getString(JSON_BOOK_ID)
      }
      if (this.itemUpc == null && book.has(JSON_BOOK_ITEM_UPC)) {
        this.itemUpc = book.getString(JSON_BOOK_ITEM_UPC)
      }
      // Trace: JSON with only "item_upc":"X" gives itemUpc X, then isbn X from the fallback, then
      // id X in the next step. When id is derived, itemUpc is preferred over isbn.
      if (this.isbn == null) {
        this.isbn = if (book.has(JSON_BOOK_ISBN)) book.getString(JSON_BOOK_ISBN) else this.itemUpc
      }
      if (this.id == null) {
        this.id = if (this.itemUpc == null) this.isbn else this.itemUpc
      }
      if (this.catalogId == null && book.has(JSON_BOOK_CATALOG_ID)) {
        this.catalogId = book.getString(JSON_BOOK_CATALOG_ID)
      }
      if (this.catalogItemId == null && book.has(JSON_BOOK_CATALOG_ITEM_ID)) {
        this.catalogItemId = book.getString(JSON_BOOK_CATALOG_ITEM_ID)
      }
      if (this.format == null && book.has(JSON_BOOK_FORMAT)) {
        this.format = book.getString(JSON_BOOK_FORMAT)
      }
      if (this.title == null && book.has(JSON_BOOK_TITLE)) {
        this.title = book.getString(JSON_BOOK_TITLE).replace("[s] ", "")
      }
      if (this.description == null && book.has(JSON_BOOK_DESCRIPTION)) {
        this.description = book.getString(JSON_BOOK_DESCRIPTION)
      }
      if (this.published == null && book.has(JSON_BOOK_PUBLISHED)) {
        this.published = book.getBoolean(JSON_BOOK_PUBLISHED)
      }
      if (this.language == null && book.has(JSON_BOOK_LANGUAGE)) {
        this.language = Language(book.getJSONObject(JSON_BOOK_LANGUAGE))
      }
      if (this.publishers == null && book.has(JSON_BOOK_PUBLISHERS)) {
        this.publishers = Publisher.addAll(book.getJSONArray(JSON_BOOK_PUBLISHERS))
      }
      if (this.contributors == null && book.has(JSON_BOOK_CONTRIBUTORS)) {
        this.contributors = Contributor.addAll(book.getJSONArray(JSON_BOOK_CONTRIBUTORS))
        // The first contributor becomes the stored author here, before the "author" key is checked
        // below, so a non-empty contributors array makes that key ignored.
        if (this.contributors != null && !this.contributors!!.isEmpty()) {
          this.mAuthor = this.contributors!![0].name
        }
      }
      if (this.image == null && book.has(JSON_BOOK_IMAGES)) {
        this.image = Image(book.getJSONObject(JSON_BOOK_IMAGES))
      }

      if (this.categories == null && book.has(JSON_BOOK_CATEGORIES)) {
        this.categories = Category.addAll(book.getJSONArray(JSON_BOOK_CATEGORIES))
      }
      if (this.distributionRights == null && book.has(JSON_BOOK_DISTRIBUTION_RIGHTS)) {
        this.distributionRights = DistributionRight.addAll(book.getJSONArray(JSON_BOOK_DISTRIBUTION_RIGHTS))
      }
      if (this.tags == null && book.has(JSON_BOOK_TAGS)) {
        this.tags = Tag.addAll(book.getJSONArray(JSON_BOOK_TAGS))
      }
      if (this.genres == null && book.has(JSON_BOOK_GENRES)) {
        this.genres = Genre.addAll(book.getJSONArray(JSON_BOOK_GENRES))
      }
      if (this.samples == null && book.has(JSON_BOOK_SAMPLES)) {
        this.samples = Sample.addAll(book.getJSONArray(JSON_BOOK_SAMPLES))
      }
      if (this.orderItemId == null && book.has(JSON_BOOK_ORDERITEM_ID)) {
        this.orderItemId = book.getString(JSON_BOOK_ORDERITEM_ID)
      }
      if (this.mJobStatus == null && book.has(JSON_BOOK_JOB_STATUS)) {
        this.mJobStatus = book.getString(JSON_BOOK_JOB_STATUS)
      }
      if (this.created == null && book.has(JSON_BOOK_CREATED)) {
        this.created = book.getString(JSON_BOOK_CREATED)
      }
      if (this.modified == null && book.has(JSON_BOOK_MODIFIED)) {
        this.modified = book.getString(JSON_BOOK_MODIFIED)
      }
      if (getLink() == null && book.has(JSON_BOOK_LINK)) {
        setLink(book.getString(JSON_BOOK_LINK))
      }

      if (this.dRM == null && book.has(JSON_BOOK_DRM)) {
        this.dRM = book.getString(JSON_BOOK_DRM)
      }
      if (this.mAuthor == null && book.has(JSON_BOOK_AUTHOR)) {
        this.mAuthor = book.getString(JSON_BOOK_AUTHOR)
      }
      if (this.origin == null && book.has(JSON_BOOK_ORIGIN)) {
        this.origin = book.getString(JSON_BOOK_ORIGIN)
      }
      if (this.type == null && book.has(JSON_BOOK_TYPE)) {
        this.type = book.getString(JSON_BOOK_TYPE)
      }
      if (this.expiration == null && book.has(JSON_BOOK_EXPIRATION)) {
        this.expiration = book.getString(JSON_BOOK_EXPIRATION)
      }
      if (this.expired == null && book.has(JSON_BOOK_EXPIRED)) {
        this.expired = book.getString(JSON_BOOK_EXPIRED)
      }
      if (this.mReturnable == null && book.has(JSON_BOOK_RETURNABLE)) {
        setReturnable(book.getString(JSON_BOOK_RETURNABLE))
      }
      if (this.sample == null && book.has("sample")) {
        this.sample = book.getInt("sample").toString()
      }

      // Runs only when "images" gave no image. The first "thumbor" entry's image_url wins if it is
      // non-empty; otherwise the top-level "image_url" is read. If that key is absent, getString
      // throws and the catch ends the pass.
      if (this.image == null && (book.has(JSON_BOOK_THUMBS) || book.has(JSON_BOOK_IMAGE_URL))) {
        val thumbnails = if (book.has(JSON_BOOK_THUMBS)) book.getJSONArray(JSON_BOOK_THUMBS) else JSONArray()
        if (thumbnails.length() > 0 && thumbnails.getJSONObject(0).getString(JSON_BOOK_IMAGE_URL) != "") {
          this.image = Image("1", null, thumbnails.getJSONObject(0).getString(JSON_BOOK_IMAGE_URL))
        } else {
          this.image = Image("1", null, book.getString("image_url"))
        }
      }

    } catch (e: JSONException) {
      e.printStackTrace()
    }

  }

  fun addHighlight(highlightId: String) {
    if (highlightList == null) {
      highlightList = ArrayList()
    }
    highlightList!!.add(highlightId)
  }

  fun addBookmark(bookmarkId: String) {
    if (bookmarkList == null) {
      bookmarkList = ArrayList()
    }
    bookmarkList!!.add(bookmarkId)
  }

  fun isSample(): Boolean {
    // True when parentId holds a real value (neither null nor the text "(null)"), or when sample
    // is exactly "1". For example, parentId "(null)" with sample "0" gives false.
    return !(parentId == null || parentId == "(null)") ||
        !(sample == null || sample == "(null)") && "1" == sample!!
  }

  val isAudiobook: Boolean
    get() {
    // Reduces to: type is "audio", or format is "wma" or "mp3". For example, type "book" with
    // format "mp3" still counts as an audiobook.
    return !(type != "audio"
        && !(format != null
            && (format == "wma" || format == "mp3"))
        )
  }

  val isVideo: Boolean
    get() {
    return type == "video"
  }

  /**
   * Orders by itemUpc, then by isbn, and a book holding the key sorts after one lacking it. For
   * example, itemUpc "9" against null gives 1, and isbn is not consulted in that case. Two books
   * with neither key compare as 0.
   */
  override fun compareTo(other: Book): Int {
    return when {
      this.itemUpc != null -> if (other.itemUpc != null) this.itemUpc!!.compareTo(other.itemUpc!!) else 1
      other.itemUpc != null -> -1
      this.isbn != null    -> if (other.isbn != null) this.isbn!!.compareTo(other.isbn!!) else 1
      other.isbn != null   -> -1
      else                 -> 0
    }
  }

  fun hasDRM(): Boolean {
    // Starts true so that a failure counts as DRM. With dRM and distributionRights both null, the
    // !! throws, the catch swallows it and true is returned.
    var result = true

    try {
      result = if (dRM != null) dRM == "1" else distributionRights!!.isNotEmpty()
    } catch (e: Exception) {
    }

    return result
  }


  val isFromKids: Boolean
    get() {
    return kids != null && kids == "1"
  }

  /**
   * A null expired flag counts as inactive, so a book becomes active only once a source sets
   * expired to something other than "1".
   */
  fun isActive(): Boolean {
    return expired != null && expired != "1"
  }

  fun isFull(): Boolean {
    return isActive() && !isSample()
  }

  /**
   * Marks samples inactive by setting expired to "1" and leaves full titles untouched; nothing is
   * persisted here.
   */
  fun expireSamples() {
    if (isSample())
      expired = "1"
  }

  fun hasExpired(): Boolean {
    // The book is expired when the current time is past expiration, or when it is inactive anyway.
    // A missing or unparseable expiration falls back to !isActive(). The date pattern uses the
    // first locale the device reports, or ROOT when there is none.
    var expiredBook = true
    try {
      if (expiration != null) {
        val locale = if (!Locale.getAvailableLocales().isEmpty()) Locale.getAvailableLocales()[0] else Locale.ROOT
        val mDate = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", locale).parse(expiration)
        expiredBook = Date().after(mDate) || !isActive()
      } else {
        expiredBook = !isActive()
      }
    } catch (e: Exception) {
      expiredBook = !isActive()
    }

    return expiredBook
  }

  /**
   * Treats two books as the same title when isbn or itemUpc on one side equals isbn or itemUpc on
   * the other. For example, this itemUpc "123" matches other isbn "123". As an overload taking
   * Book, it is not what == or hash collections call.
   */
  fun equals(otherBook: Book): Boolean {
    val thisBook = this
    if (otherBook.isbn != null
        && thisBook.isbn != null
        && otherBook.isbn!!.equals(thisBook.isbn!!)) {
      return true
    } else if (otherBook.itemUpc != null
        && thisBook.itemUpc != null
        && otherBook.itemUpc!!.equals(thisBook.itemUpc!!)) {
      return true
    } else if (otherBook.isbn != null
        && thisBook.itemUpc != null
        && otherBook.isbn!!.equals(thisBook.itemUpc!!)) {
      return true
    } else if (otherBook.itemUpc != null
        && thisBook.isbn != null
        && otherBook.itemUpc!!.equals(thisBook.isbn!!)) {
      return true
    }
    return false
  }

  /**
   * Reads back the record persistBook wrote. Gson names keys after fields, hence "mAuthor", "dRM",
   * "mLink" and "itemUpc" instead of update's snake-case keys. Like update, it fills only null
   * fields, so server data already set wins over the stored copy.
   */
  private fun processCognitoData(jsonObject: JSONObject) {

    if (this.expiration == null && jsonObject.has(JSON_BOOK_EXPIRATION)) {
      this.expiration = jsonObject.getString(JSON_BOOK_EXPIRATION)
    }
    if (this.expired == null && jsonObject.has(JSON_BOOK_EXPIRED)) {
      this.expired = jsonObject.getString(JSON_BOOK_EXPIRED)
    }
    if (this.format == null && jsonObject.has(JSON_BOOK_FORMAT)) {
      this.format = jsonObject.getString(JSON_BOOK_FORMAT)
    }
    if (this.type == null && jsonObject.has(JSON_BOOK_TYPE)) {
      this.type = jsonObject.getString(JSON_BOOK_TYPE)
    }
    if (this.loanId == null && jsonObject.has("loanId")) {
      this.loanId = jsonObject.getString("loanId")
    }
    if (this.sample == null && jsonObject.has("sample")) {
      this.sample = jsonObject.getString("sample")
    }
    if (this.parentId == null && jsonObject.has("parentId")) {
      this.parentId = jsonObject.getString("parentId")
    }
    // pageFrom, pageTo and scale are skipped when stored empty, so they stay null instead of
    // becoming "".
    if (this.pageFrom == null && jsonObject.has("pageFrom") && jsonObject.getString("pageFrom").isNotEmpty()) {
      this.pageFrom = jsonObject.getString("pageFrom")
    }
    if (this.pageTo == null && jsonObject.has("pageTo") && jsonObject.getString("pageTo").isNotEmpty()) {
      this.pageTo = jsonObject.getString("pageTo")
    }
    if (this.page == null && jsonObject.has("page")) {
      this.page = jsonObject.getString("page")
    }
    if (this.pageEpubCfi == null && jsonObject.has("pageEpubCfi")) {
      this.pageEpubCfi = jsonObject.getString("pageEpubCfi")
    }
    if (this.scale == null && jsonObject.has("scale") && jsonObject.getString("scale").isNotEmpty()) {
      this.scale = jsonObject.getString("scale")
    }

    if (this.isbn == null && jsonObject.has(Book.JSON_BOOK_ISBN)) {
      this.isbn = jsonObject.getString(Book.JSON_BOOK_ISBN)
    }
    if (this.itemUpc == null && jsonObject.has("itemUpc")) {
      this.itemUpc = jsonObject.getString("itemUpc")
    }
    if (this.title == null && jsonObject.has(Book.JSON_BOOK_TITLE)) {
      this.title = jsonObject.getString(Book.JSON_BOOK_TITLE).replace("[s] ", "")
    }
    // The stored image may be a JSON object or a plain URL string, and both shapes are handled.
    if (this.image == null && jsonObject.has("image")) {
      if (jsonObject.get("image") is JSONObject) {
        this.image = Image(jsonObject.getJSONObject("image"))
      } else {
        this.image = Image("1", null, jsonObject.getString("image"))
      }
    }
    if (this.orderItemId == null && jsonObject.has("orderItemId")) {
      this.orderItemId = jsonObject.getString("orderItemId")
    }
    if (getLink() == null && jsonObject.has("mLink")) {
      setLink(jsonObject.getString("mLink"))
    }
    if (this.mJobStatus == null && jsonObject.has("mJobStatus")) {
      this.mJobStatus = jsonObject.getString("mJobStatus")
    }

    if (this.mAuthor == null && jsonObject.has("mAuthor")) {
      this.mAuthor = jsonObject.getString("mAuthor")
    }
    if (this.kids == null && jsonObject.has("kids")) {
      this.kids = jsonObject.getString("kids")
    }
    if (this.dRM == null && jsonObject.has("dRM")) {
      this.dRM = jsonObject.getString("dRM")
    }
    // chapter, position and chapterDuration are read only when a non-empty part is present, so
    // audio position data is restored as a group.
    if (this.part == null && jsonObject.has("part") && jsonObject.getString("part").isNotEmpty()) {
      this.part = jsonObject.getString("part")

      if (this.chapter == null && jsonObject.has("chapter")) {
        this.chapter = jsonObject.getString("chapter")
      }
      if (this.position == null && jsonObject.has("position")) {
        this.position = jsonObject.getString("position")
      }
      if (this.chapterDuration == null && jsonObject.has("chapterDuration")) {
        this.chapterDuration = jsonObject.getString("chapterDuration")
      }
    }

  }

  /**
   * Looks up this book's record under isbn, or under itemUpc when isbn is null. An empty dataset
   * or a missing record leaves the book unchanged. Stored text that is not valid JSON makes the
   * JSONObject constructor throw, and that exception reaches the caller.
   */
  @Throws(JSONException::class)
  fun loadReadingData() {
    val dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("bookStatus")
    if (dataset.allRecords.size == 0) return

    val jsonData = dataset.get(if (this.isbn != null) this.isbn else this.itemUpc)
    if (jsonData == null) return

    processCognitoData(JSONObject(jsonData))
  }

  /**
   * Clears the loan and job fields, then rewrites the whole record asynchronously through
   * persistBook. Identity, reading position and loanId stay, so the record under the same key is
   * overwritten rather than removed.
   */
  fun removeLoanData() {
    this.orderItemId = null
    this.created = null
    this.modified = null
    setLink(null)
    this.expired = null
    this.expiration = null
    this.type = null
    this.mJobId = null
    this.mJobStatus = null

    persistBook(this)
  }

  /**
   * Debug text that covers only identity, loan and job fields.
   */
  override fun toString(): String {
    return "class Book {\n" +
        "    isbn: $isbn\n" +
        "    loanId: $loanId\n" +
        "    link: ${getLink()}\n" +
        "    jobId: $mJobId\n" +
        "    jobStatus: $mJobStatus\n" +
        "    expiration: $expiration\n" +
        "}"
  }

  companion object {

    /**
     * Snake-case keys read by update; the stored Cognito record uses Gson's field names instead.
     */
    const val JSON_COLLECTION_ITEMS = "items"
    const val JSON_BOOKS = "books"
    const val JSON_BOOK_ID = "id"
    const val JSON_BOOK_ISBN = "isbn"
    const val JSON_BOOK_CATALOG_ID = "catalog_id"
    const val JSON_BOOK_CATALOG_ITEM_ID = "catalog_item_id"
    const val JSON_BOOK_FORMAT = "format"
    const val JSON_BOOK_TITLE = "title"
    const val JSON_BOOK_DESCRIPTION = "description"
    const val JSON_BOOK_PUBLISHED = "published"
    const val JSON_BOOK_LANGUAGE = "language"
    const val JSON_BOOK_PUBLISHERS = "publishers"
    const val JSON_BOOK_CONTRIBUTORS = "contributors"
    const val JSON_BOOK_IMAGES = "images"
    const val JSON_BOOK_CATEGORIES = "categories"
    const val JSON_BOOK_TAGS = "tags"
    const val JSON_BOOK_SAMPLES = "progressive_samples"
    const val JSON_BOOK_DISTRIBUTION_RIGHTS = "distributionRights"
    const val JSON_BOOK_GENRES = "bisacgenres"
    const val JSON_BOOK_IMAGE_URL = "image_url"
    const val JSON_BOOK_THUMBS = "thumbor"
    const val JSON_BOOK_CATALOGITEM_ID = "catalogitem_id"
    const val JSON_BOOK_DELIVERY_ID = "delivery_id"
    const val JSON_BOOK_ORDERITEM_ID = "orderitem_id"
    const val JSON_BOOK_ORIGIN = "origin"
    const val JSON_BOOK_CREATED = "created"
    const val JSON_BOOK_MODIFIED = "modified"
    const val JSON_BOOK_JOB_ID = "job_id"
    const val JSON_BOOK_LINK = "link"
    const val JSON_BOOK_DRM = "drm"
    const val JSON_BOOK_AUTHOR = "author"
    const val JSON_BOOK_TYPE = "type"
    const val JSON_BOOK_TYPE_ID = "type_id"
    const val JSON_BOOK_TYPE_LOAN = "loan"
    const val JSON_BOOK_EXPIRATION = "expiration"
    const val JSON_BOOK_EXPIRED = "expired"
    const val JSON_BOOK_RETURNABLE = "returnable"
    const val JSON_BOOK_JOB_STATUS = "status"
    const val JSON_BOOK_ITEM_UPC = "item_upc"
    const val JSON_BOOK_SAMPLE = "sample"

    const val JSON_BOOK_STATUS_WAITING = "WAITING"
    const val JSON_BOOK_STATUS_COMPLETED = "COMPLETED"
    const val JSON_BOOK_STATUS_FAILED = "FAILED"
    const val JSON_BOOK_STATUS_FULFILLED = "fulfilled"


    /**
     * The write and sync run on a new thread, so this returns before anything is stored; stored
     * runs on that thread once the record is written. The callback ignores the sync result.
     */
    @JvmStatic
    @JvmOverloads
    fun persistBook(book: Book, stored: Runnable? = null) {
      val persistBook = Thread(Runnable {
        // The book is serialised on the worker thread, so the JSON reflects its fields at that
        // moment and not at the time of the call.
        val jsonBookObject = Gson().toJson(book)
        val dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("bookStatus")
        // The record is keyed by isbn, falling back to itemUpc, matching loadReadingData.
        dataset.put((book.isbn ?: book.itemUpc).toString(), jsonBookObject)
        // stored runs after the local put and before synchronize is even called.
        stored?.run()
        dataset.synchronize(object : DefaultSyncCallback() {

        })

      })

      persistBook.start()
    }

    @JvmStatic
    fun removeInfo(book: Book) {
      // Deletes the record under the same isbn-or-itemUpc key on a new thread, then syncs and
      // ignores the result.
      val removeInfo = Thread(Runnable {
        val dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("bookStatus")
        dataset.remove(if (book.isbn != null) book.isbn else book.itemUpc)
        dataset.synchronize(object : DefaultSyncCallback() {

        })

      })

      removeInfo.start()
    }

    @JvmStatic
    fun syncData(callback: Dataset.SyncCallback) {
      // Handler() binds to the calling thread's Looper, so this must be called from a thread that
      // has one; the dataset is opened and synchronize is called on that thread.
      val handler = Handler()
      handler.post(object : Runnable {
        override fun run() {
          // Retry until the Cognito client has been initialised
          if (!CognitoSyncClientManager.isInit()) {
            // Checks every 150 ms with no limit on attempts, so callback is never invoked if the
            // client never initialises.
            handler.postDelayed(this, 150)
          } else {
            CognitoSyncClientManager.getInstance().openOrCreateDataset("bookStatus").synchronize(callback)
          }
        }
      })
    }
  }
}
