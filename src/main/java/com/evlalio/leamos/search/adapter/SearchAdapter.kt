/*
 * Binds search hits to book rows with a title, an author, a rounded Glide cover and a bookmark
 * icon. The adapter works directly on the list it is given, and keeps a parallel favs list of
 * flags indexed by position, which callers extend with addAllFavs. Tapping a row sets the current
 * book and opens the detail screen; tapping the bookmark toggles the flag and adds or removes the
 * favourite through User. Audiobook covers keep the layout's own height, and other covers are
 * forced to 144dp.
 */
package com.evlalio.leamos.search.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.models.hits.Hits
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils

class SearchAdapter(private val context: Context, var myDataset: MutableList<Hits>, var favs: ArrayList<Boolean>) : RecyclerView.Adapter<SearchAdapter.MyViewHolder>() {

    private val round: Int
    private val options: RequestOptions
    private val bookCoverHeight: Int

    init {
        // Converts dp to pixels, truncating; at density 2, 10dp gives 20 and 144dp gives 288. The
        // options center-crop first, then round the corners.
        round = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, context.resources.displayMetrics).toInt()
        options = RequestOptions().transform(CenterCrop(), RoundedCorners(round))
        bookCoverHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144F, context.resources.displayMetrics).toInt()
    }
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var title = view.findViewById<View>(R.id.title) as TextView
        var cover = view.findViewById<View>(R.id.image) as ImageView
        var author = view.findViewById<View>(R.id.author) as TextView
        var favIcon = view.findViewById<View>(R.id.searchFavBookIcon) as ImageButton
        /**
         * Captured from the freshly inflated layout before any bind changes it, so a recycled
         * holder can be restored to this height.
         */
        val defaultCoverHeight = cover.layoutParams.height
    }

    /**
     * Looks up the holder's current adapterPosition at click time rather than the bound position;
     * returns null while the position is NO_POSITION or the hit has no source.
     */
    private fun getBookFor(holder: MyViewHolder): Book? {
        val book = holder.adapterPosition
        if (book != RecyclerView.NO_POSITION) {
            val baseBook = myDataset[book].source()
            if (baseBook != null) {
                return Book(baseBook)
            }
        }
        return null
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // create a new view
        val v = LayoutInflater.from(context).inflate(R.layout.item_book_search, parent, false)
        val holder = MyViewHolder(v)
        holder.view.setOnClickListener {
            User.setCurrentBook(getBookFor(holder))
            val activity = context as? FragmentActivity
            activity?.run {
                NavigationUtils.showBookDetail(this, R.id.content_frame)
            }
        }
        holder.favIcon.setOnClickListener {
            val book = getBookFor(holder)
            book?.run {
                val position = holder.adapterPosition
                val activity = context as? FragmentActivity
                if (activity != null) {
                    // The flag list can be shorter than the data; padding with false lets the
                    // toggle index it. For example, with 5 flags and position 7, it grows to 8.
                    while (favs.size <= position) favs.add(false)
                    if (!favs[position]) {
                        holder.favIcon.setImageResource(R.drawable.icon_bookmarked_saved)
                        this.setFavourite("1")
                        User.addFavourite(activity, this)
                    } else {
                        holder.favIcon.setImageResource(R.drawable.icon_bookmarked)
                        this.setFavourite("")
                        // Removal also sets favouriteId from the book's id before calling
                        // removeFavourite.
                        this.favouriteId = this.id.toString()
                        User.removeFavourite(activity, this)
                    }
                    favs[position] = !favs[position]
                }
            }
        }
        return holder
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size

    /**
     * Neither addAll nor add notifies the RecyclerView; the caller must send the matching notify
     * call.
     */
    fun addAll(newData: List<Hits>) {
        myDataset.addAll(newData)
    }

    /**
     * Flags line up with rows only if this list had as many entries as the data before the batch
     * was appended.
     */
    fun addAllFavs(newData: List<Boolean>) {
        favs.addAll(newData)
    }

    fun add(newItem: Hits) {
        myDataset.add(newItem)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val book = myDataset[position].source()
        book?.run {
            holder.title.text = this.title
            holder.author.text = this.author
            val bookCover = holder.cover
            val layoutParams = bookCover.layoutParams
            val glideRequest = GlideApp.with(context)
                    .load(this.extensions.cover)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            if (this.isAudiobook) {
                // Glide's single-size override requests a square of the view's width, and the
                // cover is reset to its layout height if an earlier bind changed it.
                glideRequest.override(layoutParams.width)
                if (layoutParams.height != holder.defaultCoverHeight) {
                    layoutParams.height = holder.defaultCoverHeight
                    bookCover.requestLayout()
                }
            } else {
                // Non-audiobook covers get a fixed 144dp height and a load size of width by that
                // height.
                layoutParams.height = bookCoverHeight
                glideRequest.override(layoutParams.width, layoutParams.height)
                bookCover.requestLayout()
            }

            glideRequest.apply(options).into(bookCover)

            if (User.isLoggedIn()) {
                // Reset to the unsaved icon first because holders are reused; positions beyond the
                // flag list count as not favourite.
                holder.favIcon.setImageResource(R.drawable.icon_bookmarked)
                if (position < favs.size  && favs[position]) {
                    holder.favIcon.setImageResource(R.drawable.icon_bookmarked_saved)
                }
            } else {
                holder.favIcon.visibility = View.INVISIBLE
            }
        }
    }
}
