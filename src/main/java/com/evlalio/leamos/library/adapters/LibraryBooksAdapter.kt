/*
 * Shows a list of saved books as horizontal rows, each with a Glide-loaded cover, title, author,
 * an optional options menu and a rating bar that stays visible only for finished books. The
 * optional menu handler is created once at construction, before any row is bound, and is then
 * asked to show its menu for whichever item is tapped. The cover request shares one rounded-corner
 * transform and hides the row's spinner when the load ends, whether it succeeds or fails. Tapping
 * a row sets it as the user's current book, logs the open and passes the book to the download
 * manager.
 */
package com.evlalio.leamos.library.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.evlalio.leamos.R
import com.evlalio.leamos.components.menus.MenuBase
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.Network.BookDownloadManager

class LibraryBooksAdapter(private val ctx: Context, val dataset: List<Book>, val finishedBooks: Boolean, private val menuHandler: MenuBase? = null) : RecyclerView.Adapter<LibraryBooksAdapter.ViewHolder>() {
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.coverImageView)
        var progress: ProgressBar = view.findViewById(R.id.progressView)
        var title: TextView = view.findViewById(R.id.bookTitleLbl)
        var author: TextView = view.findViewById(R.id.bookAuthorLbl)
        var menu: ImageButton = view.findViewById(R.id.menuOptionItem)
        var howMuchLike: LinearLayout = view.findViewById(R.id.howMuchLikeBar)
    }

    /**
     * Corner radius is 10dp converted to pixels for the current screen, for example 20 px at
     * density 2.0. It is computed once and shared by every cover through requestOptions.
     */
    private val round = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, ctx.resources.displayMetrics).toInt()
    private val requestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(round))

    /**
     * Fixed cover height for non-audiobook rows, 144dp in pixels, for example 432 px at density
     * 3.0.
     */
    private val newHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144f, ctx.resources.displayMetrics).toInt()

    init {
        // The handler is created here, so it is ready before any menu button can call showForItem.
        menuHandler?.create(ctx)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_saved_horizontal_item, parent, false)
        val holder = ViewHolder(view)
        // With no handler the menu button is made INVISIBLE rather than GONE, so it keeps its
        // space and every row keeps the same layout.
        if (menuHandler == null) {
            holder.menu.visibility = View.INVISIBLE
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book = dataset[position]

        val layout = holder.image.layoutParams
        // Only books with an image start a cover load; the spinner is hidden only by the listener
        // callbacks below.
        book.image?.let {
            GlideApp.with(ctx)
                .load(it.url)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .error(R.drawable.ic_placeholder1x)
                .apply(requestOptions)
                .also { req ->
                    if (book.isAudiobook) {
                        // Glide's single-argument override uses this width for both dimensions, so
                        // audiobook covers are requested square.
                        req.override(layout.width)
                    } else {
                        // The height is changed and a layout requested before the load, so that
                        // the size override below uses the new 144dp height.
                        layout.height = newHeight
                        holder.image.requestLayout()
                        req.override(layout.width, layout.height)
                    }

                    req.transition(DrawableTransitionOptions.withCrossFade())
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            holder.progress.visibility = View.GONE
                            // Returning false lets Glide carry on with its own failure handling,
                            // which shows the error placeholder set above.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide set the loaded drawable on the ImageView
                            // with the cross-fade.
                            holder.progress.visibility = View.GONE
                            return false
                        }

                    }) }
                .into(holder.image)
        }

        holder.title.text = book.title
        holder.author.text = book.author

        if (!finishedBooks) {
            // INVISIBLE keeps the bar's space, so rows for unfinished books line up with rows that
            // show it.
            holder.howMuchLike.visibility = View.INVISIBLE
        }

        // The item is looked up when tapped, using the holder's current adapter position.
        holder.menu.setOnClickListener { v ->
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) menuHandler?.showForItem(dataset[pos], v)
        }

        holder.view.setOnClickListener {
            // Unlike the menu, this listener uses the book captured when the row was bound, not
            // the holder's current position.
            User.setCurrentBook(book)
            EventsManager.logClickOpen(true, book, "Library", null)
            BookDownloadManager.getInstance().resolve(book)
        }
    }

    override fun getItemCount() = dataset.size
}
