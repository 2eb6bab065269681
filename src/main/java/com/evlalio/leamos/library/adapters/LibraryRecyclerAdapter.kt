/*
 * Shows books as vertical cards with a cover, title, author and a reading progress bar built from
 * the book's page range. The list can only grow: add appends a book and redraws every row, and has
 * checks for a duplicate by ISBN before a caller adds one. Binding runs inside a try block, so any
 * exception is printed and the rest of that row is left unbound. Tapping a card sets it as the
 * current book, logs the open and passes the book to the download manager.
 */
package com.evlalio.leamos.library.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.LogError
import com.evlalio.leamos.utils.Network.BookDownloadManager

class LibraryRecyclerAdapter(
    private val mContext: Context,
    private var mBooks: ArrayList<Book>
) : RecyclerView.Adapter<LibraryRecyclerAdapter.ViewHolder>() {

    /**
     * Corner radius is 10dp converted to pixels, for example 30 px at density 3.0, and is shared
     * by every cover through requestOptions.
     */
    private val round = TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, mContext.resources.displayMetrics)
        .toInt()
    private val requestOptions = RequestOptions()
        .transform(CenterCrop(), RoundedCorners(round))

    /**
     * Fixed height for non-audiobook covers: 144dp in pixels.
     */
    private val newHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144f, mContext.resources.displayMetrics).toInt()

    inner class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        var mImageView: ImageView = rootView.findViewById(R.id.ivPicture)
        var mTitle: TextView = rootView.findViewById(R.id.tvTitle)
        var mBarReading: ProgressBar = rootView.findViewById(R.id.pbRead)
        var mContributorName: TextView = rootView.findViewById(R.id.tvContributorName)
    }

    override fun getItemCount(): Int {
        return mBooks.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val layout = holder.mImageView.layoutParams
        val book = mBooks[position]

        try {
            book.image?.let {
                var req = GlideApp.with(mContext)
                    .load(it.url)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(R.drawable.ic_placeholder1x)

                if (book.isAudiobook) {
                    req.override(layout.width)
                } else {
                    layout.height = newHeight
                    // The height is set first, so the override asks Glide for a bitmap of the new
                    // 144dp height.
                    req = req.override(layout.width, layout.height)
                    holder.mImageView.requestLayout()
                }

                req.into(holder.mImageView)
            }

            holder.mTitle.text = book.title
            holder.mContributorName.text = book.author

            val bookFrom = book.pageFrom
            val bookTo = book.pageTo
            // Both pages must be present to show the bar. For example, pageFrom 40 and pageTo 200
            // give a bar filled 40 of 200, which is 20 percent.
            if (bookFrom != null && bookTo != null){
                // max first, so the progress is not clamped to the previous max
                holder.mBarReading.max = bookTo.toInt()
                holder.mBarReading.progress = bookFrom.toInt()
                holder.mBarReading.visibility = View.VISIBLE
            } else {
                holder.mBarReading.visibility = View.GONE
            }

            // The position is captured at bind time. A value of -1 logs a failed open with the
            // error_library message, an in-range value opens the book, and a value at or past the
            // current size does nothing.
            holder.rootView.setOnClickListener {
                when {
                    position == -1 -> {
                        EventsManager.logClickOpen(false, book, "Library", LogError(-1, mContext.resources.getString(R.string.error_library)))
                    }
                    mBooks.size > position -> {
                        // valid
                        User.setCurrentBook(book)
                        EventsManager.logClickOpen(true, book, "Library", null)
                        BookDownloadManager.getInstance().resolve(book)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every row is inflated from books_vertical_item, whatever the second argument holds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val vertical = LayoutInflater.from(mContext).inflate(R.layout.books_vertical_item, parent, false)
        return ViewHolder(vertical)
    }

    fun add(book: Book) {
        mBooks.add(book)
        // This refreshes the whole list instead of inserting one row, so every visible card is
        // bound again.
        notifyDataSetChanged()
    }

    /**
     * This is a linear scan by ISBN. A book whose isbn is null never matches, so has returns false
     * for it even when the same object is already in the list.
     */
    fun has(book: Book): Boolean {
        for (b in mBooks) {
            if (b.isbn != null && b.isbn == book.isbn) {
                return true
            }
        }

        return false
    }
}
