package com.evlalio.leamos.home.components

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.components.menus.MenuBase
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.LogError
import com.evlalio.leamos.utils.Network.BookDownloadManager

class SectionMyBooksKidsAdapter(private val context: Context, private val myDataset: ArrayList<Book>, private val menuHandler: MenuBase? = null) : RecyclerView.Adapter<SectionMyBooksKidsAdapter.MyViewHolder>(), MenuBase.OnItemUpdateListener {
    /**
     * Converted from dp to pixels once per adapter: at density 2.0 this is 270 px, and the 10dp
     * corner radius below is 20 px.
     */
    private val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135F, context.resources.displayMetrics).toInt()
    private val round = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics).toInt()
    private val requestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(round))

    init {
        this.menuHandler?.create(context)
        this.menuHandler?.setOnItemUpdateListener(this)
    }

    override fun itemUpdated(item: Any?, success: Boolean) {
        if (!success) { return }
        item?.let {
            // Matches by equality because positions may have changed while the menu was open.
            // Failed updates and unknown items leave the list unchanged.
            val position = myDataset.indexOf(it)
            if (position < 0) { return }
            myDataset.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    // Provides a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    // Provide a suitable constructor (depends on the kind of dataset).
    inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val layoutHeight: Int = image.layoutParams.height
        val title: TextView = view.findViewById(R.id.title_mybook)
        val author: TextView = view.findViewById(R.id.author_mybook)
        val menu: ImageButton = view.findViewById(R.id.menuOptionMyItem)
        val bookProgressBar: ProgressBar = view.findViewById(R.id.bookProgressBar)
        val bookProgress: TextView = view.findViewById(R.id.bookProgressText)

        init {
            // Progress is set as a whole percent, so 100 means complete.
            bookProgressBar.max = 100
        }

        fun bind(book: Book) {
            val params = image.layoutParams
            GlideApp.with(context).clear(image)
            book.image?.let {
                // A URL containing "/null" is treated like a missing image, and nothing is loaded.
                if (it.url != null && !it.url!!.contains("/null")) {
                    val rq = GlideApp.with(context).load(book.image!!.url).diskCacheStrategy(DiskCacheStrategy.RESOURCE).apply(requestOptions)

                    // Book covers get the fixed 135dp height and are decoded at the cell size.
                    // Audiobook covers keep the layout height, and override with a single value
                    // requests a square of the cell width.
                    if (!book.isAudiobook) {
                        params.height = height
                        image.requestLayout()
                        rq.override(params.width, params.height)
                    } else {
                        params.height = layoutHeight
                        image.requestLayout()
                        rq.override(params.width)
                    }
                    rq.transition(DrawableTransitionOptions.withCrossFade()).into(image)
                }
            }

            title.text = book.title
            author.text = book.author

            val progressValue: Double
            val goal: Double

            if (book.isAudiobook) {
                progressValue = (book.position?.toDouble() ?: 0.0) * 100
                goal = book.chapterDuration?.toDouble() ?: Double.MAX_VALUE
            } else {
                progressValue = (book.pageFrom?.toDouble() ?: 0.0) * 100
                goal = book.pageTo?.toDouble() ?: Double.MAX_VALUE
            }
            // Integer percent, truncated: pageFrom 45 of pageTo 180 gives 4500 / 180 = 25, shown
            // as "25%". A missing goal falls back to Double.MAX_VALUE, so the result is 0%.
            val progress = (progressValue / goal).toInt()
            bookProgressBar.progress = progress
            bookProgress.text = "$progress%"
        }
    }

    /**
     * Null when the holder is no longer bound to a position, for example during a removal
     * animation.
     */
    private fun getBook(holder: MyViewHolder): Book? {
        val pos = holder.adapterPosition
        if (pos == RecyclerView.NO_POSITION) { return null }
        return myDataset[pos]
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // create a new view
        val inflater = LayoutInflater.from(parent.context)
        val smallItem = inflater.inflate(R.layout.books_horizontal_item, parent, false)
        val vh = MyViewHolder(smallItem)
        vh.view.setOnClickListener {

            // Disable the item and re-enable it after a delay
            it.isEnabled = false
            // Re-enables the row after 5 seconds so repeated taps cannot start several opens while
            // the book resolves. Any exception while re-enabling is swallowed.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                try {
                    it.isEnabled = true
                } catch (e: Exception) {
                    // Do nothing
                }
            }, 5000) // 5000ms -> 5sec

            User.setCurrentBook(getBook(vh))
            val book = User.getCurrentBook()
            if (book != null) {
                EventsManager.logClickOpen(true, book, "myBooks", null)
                BookDownloadManager.getInstance().resolve(book)
            } else {
                // With no book at the clicked position, a failed open is logged with an empty Book
                // and error code -1.
                EventsManager.logClickOpen(false, Book(), "myBooks", LogError(-1, "Item wasn't founded in Library : ${vh.title.text}"))
            }
        }
        vh.menu.setOnClickListener { v ->
            menuHandler?.let { handler ->
                val book = getBook(vh)
                book?.let {
                    handler.showForItem(it, v)
                }
            }
        }

        return vh
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(this.myDataset[position])
    }

    override fun getItemCount() = myDataset.size
}
