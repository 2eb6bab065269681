/*
 * Shows the details of the book held as the user's current book: cover, title, author, genre,
 * publisher, language, synopsis, a play button, a favourite toggle and two horizontal rows of
 * recommended books. onStart registers with EventBus, fills the screen from cached metadata when
 * it exists and otherwise asks BookDownloadManager for it, then wires the buttons. The
 * BookMetadataEvent and RecommendationsLoadedEvent handlers later refresh the screen and fill the
 * rows, and onStop unregisters. The fragment can open already scrolled to a given offset, and
 * scrolling back to the top then closes it. Favourite state lives in mFavouriteBook, which loadUI
 * sets and setFavourite toggles.
 */
package com.evlalio.leamos.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.adapters.RecommendationsRecyclerAdapter
import com.evlalio.leamos.components.ImageWithDecorator
import com.evlalio.leamos.events.events.BookDoesNotExistEvent
import com.evlalio.leamos.events.events.BookMetadataEvent
import com.evlalio.leamos.events.events.LibraryLoadedEvent
import com.evlalio.leamos.events.events.LibraryRefreshedEvent
import com.evlalio.leamos.events.events.RecommendationsLoadedEvent
import com.evlalio.leamos.events.interfaces.LibraryListener
import com.evlalio.leamos.events.interfaces.RecommendationsListener
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Recommendation
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.LogError
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.Network.BookDownloadManager
import com.evlalio.leamos.utils.SessionManager
import com.evlalio.leamos.views.CustomAlertDialog

import de.greenrobot.event.EventBus

/**
 * Holds the same key string that newInstance writes and onCreate reads as a literal, so the three
 * must stay equal.
 */
const val DISTANCE_Y = "arg1"

class BookDetailFragment : Fragment(), LibraryListener, RecommendationsListener {

    companion object {
        /**
         * A default of 0 opens the screen at the top and also turns off the pop-at-top behaviour
         * set up in onResume.
         */
        fun newInstance(scrollYPosition: Int = 0) = BookDetailFragment().apply {
            arguments = Bundle().apply {
                putInt("arg1", scrollYPosition)
            }
        }

    }

    /**
     * Vertical offset passed to smoothScrollTo after resume; any non-zero value also makes
     * reaching the top of the scroll view close the fragment.
     */
    private var mScrollYInit: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt yields 0 when the key is absent, which keeps the plain open-at-top behaviour.
            mScrollYInit = it.getInt("arg1")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_book_detail, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both recommendation sections start hidden; only the RecommendationsLoadedEvent handler
        // makes them visible, and only outside kids mode.
        requireView().findViewById<ConstraintLayout>(R.id.rlOtherBooksAuthors).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.rlOtherBooksCategories).visibility = View.GONE

        // Horizontal, non-reversed layouts so each recommendation row scrolls sideways.
        requireView().findViewById<RecyclerView>(R.id.rvOtherBooksAuthors).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvOtherBooksAuthors).setHasFixedSize(true)

        requireView().findViewById<RecyclerView>(R.id.rvOtherBooksCategories).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvOtherBooksCategories).setHasFixedSize(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancelled result for request code 10001 shows the success-subscription dialog;
        // other results are ignored here.
        if (requestCode == 10001 && resultCode == Activity.RESULT_CANCELED) {
            CustomAlertDialog.showSuccessSubscription(requireActivity())
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-set on every resume. For example, when opened with an offset of 600, scrolling back
        // up to 0 pops this fragment at once; when opened with 0 it never pops this way.
        requireView().findViewById<NestedScrollView>(R.id.scrollView2)
            .setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (scrollY <= 0 && mScrollYInit != 0) {
                    //Pops fragment
                    requireActivity().supportFragmentManager.popBackStackImmediate()
                }
            }
        // The scroll runs 150 ms later, so the view is looked up again and null-checked in case it
        // was destroyed in the meantime.
        Handler().postDelayed(Runnable {
            //Scroll to init position
            if (view?.findViewById<NestedScrollView>(R.id.scrollView2) != null)
                view?.findViewById<NestedScrollView>(R.id.scrollView2)
                    ?.smoothScrollTo(0, mScrollYInit)

        }, 150)

    }

    override fun onStart() {
        super.onStart()

        try {
            // Any exception from register is swallowed, so onStart carries on even if registration
            // fails.
            EventBus.getDefault().register(this)
        } catch (ex: Exception) {

        }

        // Hides the favourite button and moves the cover decorator 4 dp to the left, converted to
        // pixels for the current screen density.
        if (!User.isLoggedIn() || User.isTest || SessionManager.shared.isKidsMode) { //favourites only for logged-in, non-test users outside kids mode
            requireView().findViewById<ImageView>(R.id.favoriteBtn).visibility = View.GONE
            requireView().findViewById<ImageWithDecorator>(R.id.imageDecorator).translationX = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                -4f,
                this.resources.displayMetrics
            )
            requireView().findViewById<ImageWithDecorator>(R.id.imageDecorator).requestLayout()
        }

        // Kids mode swaps the share and close icons, the page background and the play button
        // shape; otherwise only the decorator background is set.
        if (!SessionManager.shared.isKidsMode) { //not for kids mode
            requireView().findViewById<ConstraintLayout>(R.id.rectangleDecorator).setBackgroundColor(
                resources.getColor(R.color.background))
        }
        else {
            //set kids mode
            requireView().findViewById<ImageButton>(R.id.shareBtn).setImageResource(R.drawable.icon_share_kids)
            requireView().findViewById<ImageButton>(R.id.closeBtn).setImageResource(R.drawable.xclose_kids)
            view?.setBackgroundColor(resources.getColor(R.color.kids_background))
            requireView().findViewById<Button>(R.id.playItemBtn).setBackgroundResource(R.drawable.rounded_default_leamos_kids)
        }


        // With no current book the screen can show nothing, so it pops the back stack and stops
        // here.
        val book = User.getCurrentBook() ?: return requireActivity().supportFragmentManager.popBackStack()
        // Null when the book has no ISBN or no metadata is cached for it.
        val detailedBook = book.isbn?.let { User.getMetadataByBookIsbn(it) }

        // Only non-video books lacking metadata trigger a load; the BookMetadataEvent handler
        // below refreshes the screen when matching metadata arrives.
        if (book.isVideo.not()) {
            if (detailedBook == null) {
                BookDownloadManager.getInstance().loadBookInfo(book, false)
            }
        }

        // Cached metadata replaces the current book and starts loading recommendations; without it
        // the basic book is shown and no recommendations are requested here.
        if (detailedBook != null) {
            User.setCurrentBook(detailedBook)
            loadUI(detailedBook)
            Recommendation.loadRecommendations(activity as Activity?, detailedBook)
        }
        else {
            loadUI(book)
        }

        requireView().findViewById<ImageButton>(R.id.btnCategoriesMore).setOnClickListener {
            try {
                User.getCurrentBook()?.let { b ->
                    var genres = b.genres
                    genres?.let {
                        // Sorts the book's genre list in place by descending id and opens the
                        // first one; for ids 3, 12, 7 it opens genre 12.
                        if (it.size > 1) it.sortByDescending { it.id }
                        if (it.size > 0) {
                            NavigationUtils.showGenreBooks(activity as AppCompatActivity,
                                R.id.content_frame, it[0].id, it[0].title)
                        }
                    }
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

        }

        requireView().findViewById<ImageView>(R.id.favoriteBtn).setOnClickListener {
            // Relies on a current book being set, as it always is once onStart passes its early
            // return.
            setFavourite(User.getCurrentBook()!!)
        }

        //show books of same author more button
        requireView().findViewById<ImageButton>(R.id.btnAuthorsMore).setOnClickListener {
            try {
                User.getCurrentBook()?.let { b ->
                    var contributors = b.contributors
                    contributors?.let {
                        if (it.size > 0) {
                            // Uses the first contributor's id with the book's author text; any
                            // exception, including a null author, is silently ignored.
                            NavigationUtils.showAuthorBooks(activity as AppCompatActivity,
                                R.id.content_frame, it[0].id, b.author!!)
                        }
                    }
                }
            }
            catch (e: Exception) {

            }

        }

        requireView().findViewById<Button>(R.id.playItemBtn).setOnClickListener {

            // Order matters: unregistered users go to registration before anything is logged;
            // videos with a token open the player; everything else goes through
            // BookDownloadManager.resolve.
            User.getCurrentBook()?.let { book ->

                if (!User.isLoggedIn()) {
                    NavigationUtils.showRegister(activity as Activity)
                    return@setOnClickListener
                }

                EventsManager.logClickOpen(true, book, "Detail", null)

                if ((book.isVideo) && book.token != null) {
                    NavigationUtils.showVideoPlayer(requireActivity(), book.token!!)
                    return@setOnClickListener
                }

                // Disables the button for 5000 ms so repeated taps don't start several resolves;
                // re-enabling is wrapped because the view may be gone by then.
                requireView().findViewById<Button>(R.id.playItemBtn).isEnabled = false
                requireView().findViewById<Button>(R.id.playItemBtn).postDelayed({
                    try {
                        requireView().findViewById<Button>(R.id.playItemBtn).isEnabled = true
                    }
                    catch (e: Exception) {

                    }
                }, 5000)
                BookDownloadManager.getInstance().resolve(book)

            } ?: run {
                // With no current book the click is still logged as a failed open, with an empty
                // Book and error code -1.
                EventsManager.logClickOpen(false, Book(), "Detail", LogError(-1, "No book was set as 'User.currentBook'"))
            }
        }

        requireView().findViewById<ImageButton>(R.id.shareBtn).setOnClickListener {
            User.getCurrentBook()?.let {
                NavigationUtils.shareBook(requireActivity(), it)
            }
        }

        requireView().findViewById<ImageButton>(R.id.closeBtn).setOnClickListener {
            // Pops the back stack immediately, the same way reaching the top of the scroll closes
            // the screen.
            activity?.let { activity ->
                activity.supportFragmentManager?.let { fm ->
                    fm.popBackStackImmediate()
                }
            }
        }


    }

    override fun onStop() {
        // Checks registration first, since register in onStart may have failed.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Replaced with a new adapter on each matching recommendations event.
     */
    lateinit var mCategoriesRecyclerAdapter: RecommendationsRecyclerAdapter
    lateinit var mAuthorsRecyclerAdapter: RecommendationsRecyclerAdapter

    /**
     * Called from onStart and from EventBus callbacks, so it returns early when the fragment is no
     * longer added.
     */
    private fun loadUI(book: Book) {
    if (!isAdded)
      return

        book.image?.let { image ->
            val iv: ImageView? =  (requireView().findViewById<ImageWithDecorator>(R.id.imageDecorator).findViewById(R.id.ivPicture) as? ImageView)
            val lp = iv?.layoutParams

            // 10 dp corner radius in pixels; at a density of 3 this is 30 px.
            val cornerRad = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10f,
                requireContext().resources.displayMetrics
            ).toInt()
            val requestOptions =
                RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRad))
            val bitmapRequest = GlideApp.with(requireActivity())
                .load(image.url)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .apply(requestOptions)
            // Audiobooks load with a single override size, which Glide uses for both width and
            // height. Other books get a 284 dp tall frame (568 px at a density of 2) and load at
            // that width and height.
            if (book.isAudiobook){
                bitmapRequest.override(lp!!.width)
            }else{
                lp?.height = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    284f,
                    this.resources.displayMetrics
                ).toInt()
                bitmapRequest.override(
                    lp!!.width,
                    lp.height
                )
                requireView().findViewById<ImageWithDecorator>(R.id.imageDecorator).requestLayout()
            }

            bitmapRequest.into((requireView().findViewById<ImageWithDecorator>(R.id.imageDecorator).findViewById(R.id.ivPicture) as ImageView))

            // Shows the movie badge only for videos.
            requireView().findViewById<ImageWithDecorator>(R.id.imageDecorator).showMovieIcon(book.isVideo)

        }

        requireView().findViewById<TextView>(R.id.titleTextLbl).text = book.title
        requireView().findViewById<TextView>(R.id.authorTxtLbl).text = book.author
        // Shows the first genre and first publisher, or "--" when the list is null or empty.
        requireView().findViewById<TextView>(R.id.genreLbl).text =
            if (book.genres != null && book.genres!!.size > 0) book.genres!!.get(
                0
            ).title else "--"
        requireView().findViewById<TextView>(R.id.pubLbl).text =
            if (book.publishers != null && book.publishers!!.size > 0) book.publishers!!.get(
                0
            ).name else "--"
        requireView().findViewById<TextView>(R.id.langLbl).text =
            book.language?.label ?: "--"
        if (book.description != null && book.description!!.isNotEmpty()) {
            // Renders the HTML description in compact mode on Android N and later and with the
            // older call before that; a null or empty description hides the synopsis.
            requireView().findViewById<TextView>(R.id.synopsisText).text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(
                        book.description,
                        Html.FROM_HTML_MODE_COMPACT
                    )
            } else {
                Html.fromHtml(book.description)
            }
            requireView().findViewById<TextView>(R.id.synopsisText).visibility = View.VISIBLE
        }
        else
            requireView().findViewById<TextView>(R.id.synopsisText).visibility = View.GONE

        // Favourite state is read only for logged-in users and non-video books; otherwise
        // mFavouriteBook keeps its previous value.
        if (User.isLoggedIn() && !book.isVideo) {
            mFavouriteBook = User.currentBookInFavourites
            if (mFavouriteBook != null) {
                requireView().findViewById<ImageWithDecorator>(R.id.imageDecorator).changeToFavoriteIcon()
            }
        }

        setStringAtPlayBtn(book)

        if (!book.author.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvOtherBooksAuthors).text = getString(R.string.tv_other_books_authors, book.author)

        // Prefers the highest-id genre title, then the first category name when the genre list is
        // empty. It stays "" when genres is null; for genres with ids 2 and 9 the title of genre 9
        // is used.
        var genreTitle: String? = ""
        book.genres?.let {
            if (it.size > 0) {
                if (it.size > 1) it.sortByDescending { gen -> gen.id }
                genreTitle = it[0].title
            }
            else {
                book.categories?.let {
                    if (it.size > 0) {
                        genreTitle = it[0].name
                    }
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tvOtherBooksCategories).text = getString(R.string.tv_other_books_categories, genreTitle)
    }



    /**
     * Video takes precedence over audiobook; anything else gets the read-now label.
     */
    private fun setStringAtPlayBtn(book: Book) {
        if (book.isVideo)
            requireView().findViewById<Button>(R.id.playItemBtn).text = resources.getString(R.string.btn_video)
       else if (book.isAudiobook)
            requireView().findViewById<Button>(R.id.playItemBtn).text = resources.getString(R.string.listen)

        else {
            requireView().findViewById<Button>(R.id.playItemBtn).text = resources.getString(R.string.btn_read_now)
        }

    }

    /**
     * Applies only to recommendations for the book still current, compared with ==, which uses
     * equals.
     */
    override fun onEvent(event: RecommendationsLoadedEvent) {
        if (!isAdded)
        return

        val book = User.getCurrentBook()
        if (book == null) { return }

        requireActivity().runOnUiThread {
            if (event.recommendation.book == book) {

                // The authors row needs more than one book; a single book keeps it hidden. Kids
                // mode never shows either row.
                if (event.recommendation.contributorsBooks.size > 1) {

                    if (!SessionManager.shared.isKidsMode) {
                        requireView().findViewById<ConstraintLayout>(R.id.rlOtherBooksAuthors).visibility = View.VISIBLE
                        mAuthorsRecyclerAdapter = RecommendationsRecyclerAdapter(
                            requireActivity() as Context,
                            event.recommendation.contributorsBooks as ArrayList<Book>
                        )

                        requireView().findViewById<RecyclerView>(R.id.rvOtherBooksAuthors).adapter =
                            mAuthorsRecyclerAdapter
                        requireView().findViewById<RecyclerView>(R.id.rvOtherBooksAuthors).invalidate()
                    }

                }

                // The categories row appears with at least one book.
                if (event.recommendation.categoriesBooks.size > 0) {

                    if (!SessionManager.shared.isKidsMode) {
                        requireView().findViewById<ConstraintLayout>(R.id.rlOtherBooksCategories).visibility = View.VISIBLE

                        mCategoriesRecyclerAdapter = RecommendationsRecyclerAdapter(
                            requireActivity() as Context,
                            event.recommendation.categoriesBooks
                        )

                        requireView().findViewById<RecyclerView>(R.id.rvOtherBooksCategories).adapter =
                            mCategoriesRecyclerAdapter
                        requireView().findViewById<RecyclerView>(R.id.rvOtherBooksCategories).invalidate()
                    }
                }

            }
        }
    }

    /**
     * Library events need no action on this screen; the empty bodies only satisfy LibraryListener.
     */
    override fun onEvent(event: LibraryRefreshedEvent) {

    }

    override fun onEvent(event: LibraryLoadedEvent) {

    }

    /**
     * Accepts only metadata equal to the current book, replacing the current book with the richer
     * copy.
     */
    override fun onEvent(event: BookMetadataEvent) {
        val currentBook = User.getCurrentBook() ?: return
        if (event.book != null && event.book == currentBook) { //book is valid, set as current book
            User.setCurrentBook(event.book)
            // Copies catalogItemId onto the previously held object when it lacks one.
            if (currentBook.catalogItemId == null) {
                currentBook.catalogItemId = event.book?.catalogItemId
            }
            EventsManager.logBookView(event.book)
            // Logs the view and loads recommendations, then redraws on the UI thread; loadUI
            // itself skips the work if the fragment has been detached.
            Recommendation.loadRecommendations(activity as Activity?, event.book!!)

            requireActivity().runOnUiThread {
                loadUI(event.book!!)
            }
        }
    }

    override fun onEvent(event: BookDoesNotExistEvent) {
        // Test users never see the not-found toast.
        if (User.isTest)
            return

        requireActivity().runOnUiThread {
            val text = requireActivity().getString(R.string.tv_book_does_not_exist)
            val duration = Toast.LENGTH_LONG

            val toast = Toast.makeText(activity, text, duration)
            toast.show()
        }
    }

    /**
     * Non-null means the current book is shown as a favourite; setFavourite relies on this to pick
     * add or remove.
     */
    private var mFavouriteBook: Book? = null

    /**
     * Toggles the favourite state. The icon, the book's flag and the stored favourites change
     * together so they stay in step.
     */
    private fun setFavourite(book: Book) {
    activity ?: return

    val favouriteBook = mFavouriteBook
    if (favouriteBook != null) {

      requireView().findViewById<ImageWithDecorator>(R.id.imageDecorator).removeFromFavoriteIcon()

      // Removing clears the flag to "" and sets favouriteId to the book id as text, so id 42 gives
      // "42".
      book.setFavourite("")

      book.favouriteId = "" + book.id
      User.removeFavourite(activity as Context, favouriteBook)
      mFavouriteBook = null
    } else {

      requireView().findViewById<ImageWithDecorator>(R.id.imageDecorator).changeToFavoriteIcon()

      // Adding sets the flag to "1" and remembers the book so the next tap removes it.
      book.setFavourite("1")
      User.addFavourite(activity as Context, book)
      mFavouriteBook = book
    }
  }


}
