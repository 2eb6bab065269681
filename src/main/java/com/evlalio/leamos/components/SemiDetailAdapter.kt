/*
 * Shows each home item as a swipeable book card with cover, metadata, an expandable synopsis, a
 * favourite toggle, a read button and recommendation rows that load asynchronously.
 * onCreateViewHolder inflates a card, gives it its resting size once after its first layout, and
 * attaches all listeners through setupEventsOn. onBindViewHolder resets the recycled holder with
 * init() and fills it with loadUI(). The holder's fullBook links loadUI, the recommendation
 * callback and the navigation buttons. Scrolling inside a card switches it between a resting and
 * an enlarged size and toggles blockScroll on the list's SemiLayoutManager.
 */
package com.evlalio.leamos.components

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.evlalio.leamos.R
import com.evlalio.leamos.adapters.RecommendationsRecyclerAdapter
import com.evlalio.leamos.home.core.models.AudioOrBookItem
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Recommendation
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.LogError
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.SessionManager
import com.evlalio.leamos.utils.Network.BookDownloadManager
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The close button invokes singleActionHandler; when it is null, closing does nothing.
 * getItemCount and getBook read mDataset as passed in, so later changes to that list show up in
 * the adapter.
 */
class SemiDetailAdapter(
    val ctx: FragmentActivity,
    private val mDataset: ArrayList<NewHomeItem>,
    val singleActionHandler: (() -> Unit)?
) : RecyclerView.Adapter<SemiDetailAdapter.ViewHolder>() {
    /**
     * Applied to every cover load: center-crop first, then corners rounded with radius round.
     */
    private val options: RequestOptions
    /**
     * 10dp in pixels, e.g. 20px at density 2.0. It is also the leftward shift given to the cover
     * when the favourite icon is hidden.
     */
    private val round: Int
    /**
     * 8dp in pixels, e.g. 24f at density 3.0. At rest the card sits this far down and is this much
     * shorter than the parent; when zoomed it moves up by it and grows by it.
     */
    private val translateY: Float

    /**
     * Views are looked up once in the init block at the end. The nullable ones may be absent from
     * the layout, so every use goes through ?.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val closeBtn: ImageButton
        val shareBtn: ImageButton
        val image: ImageWithDecorator
        val titleLbl: TextView
        val authorLbl: TextView
        val synopsisLbl: TextView
        val readBtn: Button
        val decorator: ConstraintLayout
        val scroll: NestedScrollView
        val moreSynopsisBtn: Button
        val categoriesRecycler: RecyclerView?
        val authorRecycler: RecyclerView?
        val categoriesSection: ConstraintLayout?
        val authorSection: ConstraintLayout?
        val categoriesSectionLbl: TextView?
        val authorSectionLbl: TextView?
        val moreCategoriesBtn: ImageButton?
        val moreAuthorBtn: ImageButton?
        var mFavoriteBook: Book? = null
        /**
         * True while the card is enlarged. It stops the enlarged sizing from being reapplied on
         * every scroll event past 50, and it is cleared when the scroll returns to the top.
         */
        var zoomEnabled = false
        /**
         * Set first thing in loadUI. Reading it before the first bind throws, and the
         * recommendation callback compares against it to detect rebinding.
         */
        lateinit var fullBook : Book

        /**
         * Holders are recycled, so this undoes per-book state from the last bind. It hides both
         * recommendation sections until a response shows them again, collapses the synopsis to 15
         * lines, and restores the "read more" text that the toggle in setupEventsOn compares
         * against.
         */
        fun init() {
            categoriesSection?.visibility = View.GONE
            authorSection?.visibility = View.GONE
            val synopsisLbl: TextView =view.findViewById(R.id.synopsisText)
            synopsisLbl.maxLines = 15
            val readMoreBtn = view.findViewById<LinearLayout>(R.id.readMoreBtn)
            readMoreBtn.visibility = View.VISIBLE
            setIconToReadMore(R.drawable.icon_read_more)
            moreSynopsisBtn.text = ctx.resources.getString(R.string.btn_read_more)
            // Test users never get the favourite icon. loadUI can also hide it later for other
            // reasons.
            if (User.isTest) {
                image.showFavoriteIcon(false)
            }

            if (SessionManager.shared.isKidsMode) {
                shareBtn.setImageResource(R.drawable.icon_share_kids)
                closeBtn.setImageResource(R.drawable.xclose_kids)
                readBtn.setBackgroundResource(R.drawable.rounded_default_leamos_kids)
                view.setBackgroundResource(R.drawable.rounded_top_leamos_background_kids)
            } else {
                decorator.setBackgroundColor(ContextCompat.getColor(ctx, R.color.background))
            }
        }

        /**
         * Video takes precedence over audiobook, the same order the read button uses when it picks
         * a player.
         */
        private fun setStringAtPlayBtn(book: Book) {

            if (book.isVideo) {

                readBtn.text = ctx.resources.getString(R.string.btn_video)
            } else if (book.isAudiobook) {

                readBtn.text = ctx.resources.getString(R.string.listen)
            } else {
                readBtn.text = ctx.resources.getString(R.string.btn_read_now)
            }
        }

        /**
         * Stores the book before anything else, so a recommendation response for an earlier book
         * sees a different fullBook and is dropped.
         */
        fun loadUI(book: Book) {
            this.fullBook = book
            setStringAtPlayBtn(book)
            // Recommendations load only when the layout has the categories row.
            if (categoriesRecycler != null) {
                loadRecommendedBooks(book)
            }
            book.image?.let {image->
                val imageLayout =
                    this.image.findViewById<ImageView>(R.id.ivPicture).layoutParams
                val requestBuilder =
                    GlideApp.with(ctx)
                        .load(image.URL)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(options)
                // For audiobooks, override with one size requests a square of the layout width.
                // For other books the image height is forced to 284dp, e.g. 852px at density 3.0,
                // and both sizes are requested.
                if (book.isAudiobook) {
                    requestBuilder.override(imageLayout.width)
                } else {
                    imageLayout.height = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        284f,
                        ctx.resources.displayMetrics
                    ).toInt()
                    requestBuilder.override(imageLayout.width, imageLayout.height)
                    this.image.requestLayout()
                }
                requestBuilder.into(this.image.findViewById<ImageView>(R.id.ivPicture));
            }

            titleLbl.text = book.title
            authorLbl.text = book.author
            // This is a case-sensitive string match on type, separate from the isVideo flag used
            // for the read button.
            this.image.showMovieIcon(book.type.equals("video", ignoreCase = false))
            val genreLbl = view.findViewById<TextView>(R.id.genreLbl)
            // Only the first genre, publisher or language label is shown. "--" is used when the
            // list is null or empty.
            val genreString =
                if (book.genres != null && book.genres!!.size > 0) book.genres!![0].title else "--"
            genreLbl!!.text = genreString
            val pubLbl: TextView = view.findViewById(R.id.pubLbl)

            val pubString = if (book.publishers != null && book.publishers!!.size > 0)
                book.publishers!![0].name else "--"
            pubLbl.text = pubString

            val langLbl: TextView =view.findViewById(R.id.langLbl)
            val langString = book.language?.label ?: "--"
            langLbl.text = langString
            //synopsis
            val description = book.description
            // A null or empty description hides both the synopsis and its read-more button.
            if (description == null || description.isEmpty()) {
                this.synopsisLbl.visibility = View.GONE
                val readMoreBtn = view.findViewById<LinearLayout>(R.id.readMoreBtn)
                readMoreBtn.visibility = View.GONE
            } else {
                // API 24 and up use compact HTML mode. Older versions use the single-argument
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.synopsisLbl.text =
                        Html.fromHtml(book.description, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    this.synopsisLbl.text = Html.fromHtml(book.description)
                }
                this.synopsisLbl.visibility = View.VISIBLE

                // With maxLines at 15, a synopsis that fills all 15 lines keeps the button, and
                // anything shorter hides it.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (synopsisLbl.lineCount < 15) {
                        val readMoreBtn = view.findViewById<LinearLayout>(R.id.readMoreBtn)
                        readMoreBtn.visibility = View.GONE
                    }
                }, 150)//wait for the synopsis to be laid out before counting its lines
            }

            // The favourite state comes from User's favourites looked up by ISBN. A non-null
            // mFavoriteBook is what setFavourite treats as "currently favourite".
            if (book.isbn != null) {
                val isbn: String = java.lang.String.valueOf(book.isbn)
                mFavoriteBook = User.getFavoriteBookByIsbn(isbn)
                if (mFavoriteBook != null) {
                    image!!.changeToFavoriteIcon()
                } else {
                    image!!.removeFromFavoriteIcon()
                }
                // Only logged-in users outside kids mode can toggle. Otherwise the icon is hidden
                // and the cover is shifted left by round pixels.
                if (User.isLoggedIn() && !SessionManager.shared.isKidsMode) {
                    this.image.findViewById<ImageView>(R.id.favoriteBtn).setOnClickListener {
                        setFavourite(
                            book
                        )
                    }
                } else {
                    this.image.showFavoriteIcon(false)
                    this.image.translationX = -1f * round
                    this.image.requestLayout()
                }
            } else {
                // Without an ISBN there is no lookup and no favourite icon.
                this.image.showFavoriteIcon(false)
            }
        }

        /**
         * Sets both section titles right away, then requests recommendations. The sections stay
         * hidden from init() unless the response fills them.
         */
        private fun loadRecommendedBooks(book: Book) {

            // When the author is null or empty, the label keeps whatever text it already had.
            if ((book.author ?: "").isNotEmpty()) {
                authorSectionLbl?.let {
                    it.text = ctx.getString(
                        R.string.tv_other_books_authors,
                        book.author
                    )
                }
            }

            var category = ""

            // Picks the genre with the highest id. sortByDescending reorders the book's own list,
            // the same sort the more-categories button uses, so the title and the target match.
            // Categories are used only when genres exists but is empty. When genres is null, the
            // title gets "".
            book.genres?.let {
                if (it.isNotEmpty()) {
                    //descending order for diferents genres
                    if (it.size > 1) {
                        it.sortByDescending { it.id }
                    }
                    val genre = it.first()
                    category = genre.title!!
                } else {
                    book.categories?.let {
                        if (it.isNotEmpty()) {
                            category = it.first().name
                        }
                    }
                }
            }


            categoriesSectionLbl?.let {
                it.text = ctx.getString(R.string.tv_other_books_categories, category)
            }

            // A null call means no request is made, so both sections stay hidden.
            val call =  Recommendation.loadRecommendations(book)
            call?.enqueue(object : Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    // The holder may have been re-bound to another book meanwhile.
                    if (fullBook !== book) {
                        return
                    }
                    // The body is turned back into JSON text with Gson and parsed as a JSONObject.
                    // A null body becomes "null", which JSONObject rejects, so the
                    // connection-error toast is shown.
                    try {
                        val gson = Gson()
                        val json = gson.toJson(response.body())
                        val responseJson = JSONObject(json)
                        // Any response containing a "message" key is treated as an error and that
                        // message is shown.
                        if (responseJson.has("message")) {
                            //Error response
                            Toast.makeText(ctx, responseJson.getString("message"),
                                Toast.LENGTH_SHORT).show()
                            return
                        }else {
                            //Successfully response
                            val recommendation = Recommendation.addAll(responseJson)
                            //Update ViewHolder with data
                            if (recommendation.contributorsBooks.size > 1 && !SessionManager.shared.isKidsMode) {
                                authorSection?.visibility = View.VISIBLE
                                authorRecycler?.adapter = RecommendationsRecyclerAdapter(
                                    ctx,
                                    recommendation.contributorsBooks
                                )
                            }
                            if(recommendation.categoriesBooks.size > 0 && !SessionManager.shared.isKidsMode) {
                                categoriesSection?.visibility = View.VISIBLE

                                categoriesRecycler?.adapter =
                                    RecommendationsRecyclerAdapter(ctx, recommendation.categoriesBooks)
                            }
                        }
                    } catch (e: JSONException) {
                        Toast.makeText(
                            ctx,
                            ctx.resources.getString(R.string.error_connect),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Network failures are ignored, so both sections simply stay hidden.
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {

                }
            })
        }

        /**
         * setCompoundDrawables uses the drawable's bounds as given, so the icon is first sized to
         * an icon_small square and then placed in the right-hand slot.
         */
        internal fun setIconToReadMore(drawable: Int) {
            val readMoreIcon = ContextCompat.getDrawable(ctx, drawable);
            val size: Int = ctx.resources.getDimensionPixelSize(R.dimen.icon_small)
            readMoreIcon?.setBounds(0, 0, size, size)
            view.findViewById<Button>(R.id.moreSynopsisBtn)
                .setCompoundDrawables(null, null, readMoreIcon, null)
        }

        /**
         * Toggles according to mFavoriteBook, updating the icon, the book's flag and User's stored
         * favourites. On removal, favouriteId is set to the book id as a string. On adding, the
         * passed book becomes mFavoriteBook.
         */
        internal fun setFavourite(book: Book) {
            if (mFavoriteBook != null) {
                //Remove from favourites
                image.removeFromFavoriteIcon()
                book!!.setFavourite("")
                book!!.favouriteId = book!!.id.toString()
                User.removeFavourite(ctx, mFavoriteBook!!)
                mFavoriteBook = null
            } else {
                //Add to favourites
                image.changeToFavoriteIcon()
                book!!.setFavourite("1")
                User.addFavourite(ctx, book)
                mFavoriteBook = book
            }
        }

        /**
         * Runs once per holder. findViewById returns null for the optional sections when the
         * layout lacks them.
         */
        init {

            closeBtn = view.findViewById(R.id.closeBtn)
            shareBtn = view.findViewById(R.id.shareBtn)
            image = view.findViewById(R.id.imageDecorator)

            titleLbl = view.findViewById(R.id.titleTextLbl)
            authorLbl = view.findViewById(R.id.authorTxtLbl)
            synopsisLbl = view.findViewById(R.id.synopsisText)
            readBtn = view.findViewById(R.id.playItemBtn)
            decorator = view.findViewById(R.id.rectangleDecorator)
            scroll = view.findViewById(R.id.scrollView2)
            moreSynopsisBtn = view.findViewById(R.id.moreSynopsisBtn)
            categoriesRecycler = view.findViewById(R.id.rvOtherBooksCategories)
            authorRecycler = view.findViewById(R.id.rvOtherBooksAuthors)
            moreCategoriesBtn = view.findViewById(R.id.btnCategoriesMore)
            moreAuthorBtn = view.findViewById(R.id.btnAuthorsMore)
            categoriesSection = view.findViewById(R.id.rlOtherBooksCategories)
            authorSection = view.findViewById(R.id.rlOtherBooksAuthors)
            categoriesSectionLbl = view.findViewById(R.id.tvOtherBooksCategories)
            authorSectionLbl = view.findViewById(R.id.tvOtherBooksAuthors)
        }
    }

    /**
     * Listeners are attached once per holder. They read the book at click time through getBook or
     * fullBook, so they still act on the right book after rebinding.
     */
    private fun setupEventsOn (holder: ViewHolder, parent: ViewGroup){

        holder.closeBtn.setOnClickListener {
            singleActionHandler?.invoke()
        }
        holder.shareBtn.setOnClickListener {
            getBook(holder)?.let { book ->
                NavigationUtils.shareBook(ctx, book)
            }
        }

        // The expanded or collapsed state is read from the button's current text. 10000 lines
        // effectively removes the limit, and 15 matches the collapsed limit set in init().
        holder.moreSynopsisBtn.setOnClickListener {
            val btn = holder.moreSynopsisBtn
            if (btn.text == btn.resources.getString(R.string.btn_read_more)) {
                btn.text = btn.resources.getString(R.string.btn_read_less)
                holder.setIconToReadMore(R.drawable.icon_read_less)
                holder.view.findViewById<TextView>(R.id.synopsisText).maxLines = 10000
            } else {
                btn.text = btn.resources.getString(R.string.btn_read_more)
                holder.setIconToReadMore(R.drawable.icon_read_more)
                holder.view.findViewById<TextView>(R.id.synopsisText).maxLines = 15
            }
        }

        // There are two states. At scrollY ≤ 0 the card returns to its resting size. At scrollY ≥
        // 50 it enlarges once, and scrolls from 1 to 49 change nothing. Example with a 1080×1920
        // parent and translateY 24: at rest the card is 972×1896 with x 0.54 and y +24; zoomed it
        // is 1107×1944 with x −54 and y −24.
        holder.scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            val viewX = 0.9
            val transViewY = translateY
            val scaleX = 1.025f
            if (scrollY <= 0) {
                //Back to min size
                val view = holder.view
                // blockScroll changes only when the parent is a RecyclerView using
                // SemiLayoutManager. The size changes apply in any case.
                val recyclerView: RecyclerView? = if (parent is RecyclerView) parent else null

                val recyclerView2: SemiLayoutManager? = recyclerView?.layoutManager as? SemiLayoutManager
                recyclerView2?.blockScroll = false
                val lp = view.layoutParams
                lp.width = (parent.width * viewX).toInt()
                lp.height = (parent.height - transViewY).toInt()
                view.layoutParams = lp
                view.translationX = parent.width * 0.0005f
                view.translationY = transViewY
                holder.zoomEnabled = false
                view.animate()
                return@OnScrollChangeListener
            }
            if (scrollY >= 50 && !holder.zoomEnabled) {
                //Max size
                val view = holder.view
                val lp = view.layoutParams
                lp.width = (parent.width * scaleX).toInt()
                lp.height = (parent.height + transViewY).toInt()
                view.layoutParams = lp

                //Block the list scroll while zoomed
                val recyclerView: RecyclerView? = if (parent is RecyclerView) parent else null
                val recyclerView2: SemiLayoutManager? = recyclerView?.layoutManager as? SemiLayoutManager
                recyclerView2?.blockScroll = true


                view.translationX = parent.width * -0.05f
                view.translationY = -1 * transViewY
                holder.zoomEnabled = true
                view.animate()
                return@OnScrollChangeListener
            }
        })

        // Order of checks: a logged-out user is sent to registration; a holder with no position
        // logs a failed open with an empty Book. Otherwise the book is made current and logged
        // before dispatch. This book is rebuilt from the dataset by getBook, not the metadata copy
        // bound in onBindViewHolder.
        holder.readBtn.setOnClickListener {
            //Verify user registered or not
            if (!User.isLoggedIn()) {
                NavigationUtils.showRegister(ctx)
                return@setOnClickListener
            }
            val selectedBook = getBook(holder)
            if (selectedBook == null) {
                val error = LogError(
                    -1,
                    "Can't get book from the selected holder"
                )
                EventsManager.logClickOpen(false, Book(), "SemiDetail", error)
                return@setOnClickListener
            }
            User.setCurrentBook(selectedBook)
            EventsManager.logClickOpen(true, selectedBook, "SemiDetail", null)
            // A video needs a token and an audiobook needs a link. Every other case, including a
            // video without a token, goes to the download manager.
            if (selectedBook.isVideo && selectedBook.token != null) {
                NavigationUtils.showVideoPlayer(ctx, selectedBook.token!!)
            } else if (selectedBook.isAudiobook && selectedBook.getLink() != null) {
                NavigationUtils.showPlayFragment(ctx)
            } else {
                // The button is disabled for 5 seconds so repeated taps do not start several
                // resolves. Any exception while re-enabling it is swallowed.
                holder.readBtn.isEnabled = false
                //Re-enable the button after 5 seconds
                holder.readBtn.postDelayed({
                    try {
                        holder.readBtn.isEnabled = true
                    } catch (e: Exception) {
                    }
                }, 5000)
                BookDownloadManager.getInstance().resolve(selectedBook)
            }
        }

        // Uses the same descending sort as loadRecommendedBooks, so it opens the genre named in
        // the section label.
        holder.moreCategoriesBtn?.setOnClickListener {
            if (holder.fullBook.genres != null && holder.fullBook.genres!!.size > 0) {
                //descending order for diferents genres
                if (holder.fullBook.genres!!.size > 1) {
                    holder.fullBook.genres!!.sortByDescending { it.id }
                }
                //Get first genre
                NavigationUtils.showGenreBooks(ctx, R.id.content_frame, holder.fullBook.genres!![0].id, holder.fullBook.genres!![0].title)
            }
        }
        // Opens the first contributor's books, titled with the current author-section label, or ""
        // when that label is missing.
        holder.moreAuthorBtn?.setOnClickListener {
            val book = holder.fullBook
            if (book.contributors != null && book.contributors!!.size > 0) {
                //Get first contributor
                NavigationUtils.showAuthorBooks(ctx, R.id.content_frame, book.contributors!![0].id, (holder.authorSectionLbl?.text ?: "") as String)
            }
        }

    }

    /**
     * The layout is inflated without attaching it to the parent. The one-shot listener sets the
     * resting size (90% width, height minus translateY) after the first layout, when the parent's
     * size is known. It then removes itself so later layouts, such as the zoomed size, are not
     * overridden.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(ctx)
                .inflate(R.layout.adapter_semi_book_detail, parent, false)
        val holder = ViewHolder(v)

        holder.view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int,
                oldRight: Int, oldBottom: Int) {
                val view: View = holder.view
                val lp: ViewGroup.LayoutParams =
                    view.getLayoutParams()
                lp.width = (parent.width * 0.9).toInt()
                lp.height = (parent.height - translateY).toInt()
                view.layoutParams = lp
                view.translationY = translateY
                holder.view.removeOnLayoutChangeListener(this) //remove listener
            }
        })
        setupEventsOn(holder, parent)
        return holder
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }

    /**
     * For AudioOrBookItem, cached metadata looked up by ISBN is preferred, with a plain Book built
     * from the item as the fallback. If the card was scrolled, resetting the scroll runs the
     * scroll listener's top-of-scroll branch, which returns a zoomed card to its resting size.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val baseBook = mDataset[position]
        var book: Book =
            if(baseBook is AudioOrBookItem)  User.getMetadataByBookIsbn(baseBook.isbn) ?: Book(baseBook) else Book(baseBook)
        //Reset scroll position
        holder.scroll.scrollTo(0, 0)
        //Load UI
        holder.init()
        holder.loadUI(book)
    }

    /**
     * adapterPosition is NO_POSITION when the holder's item was removed or is not yet placed. Each
     * call builds a new Book from the dataset item.
     */
    internal fun getBook(holder: ViewHolder): Book? {
        var position = holder.adapterPosition
        //Verify if isn't deleted
        if (position == RecyclerView.NO_POSITION) {
            return null
        }
        var baseBook = mDataset.get(position)
        var mBook: Book? = Book(baseBook)
        return mBook
    }

    /**
     * The dp values are converted with the display density at construction time, e.g. 10dp gives
     * round = 30 and 8dp gives translateY = 24f at density 3.0.
     */
    init {

        round = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f, ctx.resources.displayMetrics
        ).toInt()
        options = RequestOptions()
            .transform(
                CenterCrop(),
                RoundedCorners(round)
            )
        translateY = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f, ctx.resources.displayMetrics
        )
    }
}
