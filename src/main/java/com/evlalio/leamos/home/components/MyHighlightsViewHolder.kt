/*
 * Fills one row of a highlights list with a highlight's quoted text, its optional note, and the
 * cover, title and author of the book found by ISBN through User.getBookByIsbn. The holder stores
 * the layout's first icon drawable and cover height when it is built, and bind sets both again on
 * every call. A recycled row that last showed a highlight without a note, or an audiobook,
 * therefore does not pass its icon or short cover to the next item. Covers load through Glide with
 * a center crop and rounded corners, then cross-fade into place.
 */
package com.evlalio.leamos.home.components

import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.GlideApp

class MyHighlightsViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val icon: ImageView = view.findViewById(R.id.iconType)
    val cover: ImageView = view.findViewById(R.id.bookIcon)
    val title: TextView = view.findViewById(R.id.bookTitle)
    val author: TextView = view.findViewById(R.id.bookAuthor)
    val menu: ImageButton = view.findViewById(R.id.menuButton)
    val highlightedText: TextView = view.findViewById(R.id.highlightedText)
    val noteText: TextView = view.findViewById(R.id.noteText)
    /**
     * Cover height for audiobooks is 32dp in pixels, truncated to an int; at density 2.625 this is
     * 84 px.
     */
    private val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, itemView.context.resources.displayMetrics).toInt()
    /**
     * Corner radius is 3dp in pixels, so 6 px at density 2.0.
     */
    private val round: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, itemView.context.resources.displayMetrics).toInt()
    private val defaultCoverHeight: Int = cover.layoutParams.height
    private val defaultIcon = icon.drawable
    private val requestOptions: RequestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(round))
    fun bind(highlight: Highlight) {
        // A highlight without a name has no note attached
        if (highlight.name.isEmpty()) {
            icon.setImageResource(R.drawable.ic_highlights)
            noteText.visibility = View.GONE
        } else {
            icon.setImageDrawable(defaultIcon)
            noteText.visibility = View.VISIBLE
            noteText.text = highlight.name
        }
        highlightedText.text = highlight.text
        // The cover, title and author change only when a book matches the ISBN. When none matches,
        // those views keep what they already show.
        val book = User.getBookByIsbn(highlight.idBook)
        book?.let {
            val layoutParams = cover.layoutParams
            it.image?.url?.let { url ->
                // Skip image URLs built from a missing path
                if (!url.contains("/null")) {
                    with(
                        GlideApp.with(itemView.context)
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .apply(requestOptions)
                    ) {
                        // An audiobook gets a 32dp-tall cover, and Glide is asked to decode at the
                        // view's width by that height. Other books go back to the inflated cover
                        // height and let Glide size the image from the view.
                        if (book.isAudiobook) {
                            layoutParams.height = height
                            override(layoutParams.width, layoutParams.height)
                            cover.requestLayout()
                        } else {
                            layoutParams.height = defaultCoverHeight
                            cover.requestLayout()
                        }
                        transition(DrawableTransitionOptions.withCrossFade()).into(cover)
                    }
                }
            }
            title.text = book.title
            author.text = book.author
        }
    }
}
