/*
 * Binds a Book to a recycled list row with a cover image, menu and favourite buttons, and a
 * reading-progress bar. bind cancels any pending Glide load on the image, shows a placeholder,
 * then loads the cover with center-crop and rounded corners. Audiobook covers get a fixed 136dp
 * height, and other books get the height taken from the layout. The section type then decides
 * whether progress is shown and which button is visible.
 */
package com.evlalio.leamos.home.components

import android.util.TypedValue
import android.view.View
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
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.utils.GlideApp

class MyBookViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private var book: Book? = null
    val image = view.findViewById<ImageView>(R.id.coverBookImage)!!
    val menu = view.findViewById<ImageButton>(R.id.menuButton)!!
    val fav = view.findViewById<ImageButton>(R.id.favButton)!!
    val bookProgressBar = view.findViewById<ProgressBar>(R.id.bookProgressBar)
    val bookProgress = view.findViewById<TextView>(R.id.bookProgressText)
    private val height = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 136f, itemView.context.resources.displayMetrics
    ).toInt()
    /**
     * Read once at construction, before bind changes the params, so a non-audiobook row can get
     * its layout height back after the holder was used for an audiobook.
     */
    private val layoutHeight = image.layoutParams.height
    private val round = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 10f, itemView.context.resources.displayMetrics
    ).toInt()
    private val requestOptions =
        RequestOptions().transform(CenterCrop(), RoundedCorners(round))

    init {
        // A maximum of 100 lets the computed percentage be used directly as the progress value.
        bookProgressBar.max = 100
    }


    fun bind(book: Book,type: SectionMyBooksAdapter.Type) {
        this.book = book
        val params = image.layoutParams
        // The holder is reused, so an earlier cover load is cancelled here and cannot finish into
        // this row after the new book is bound.
        GlideApp.with(itemView.context).clear(image)
        image.setImageResource(R.drawable.ic_placeholder1x)
        book.image?.url?.let {
            // URLs built from a missing cover contain "/null"
            if (!it.contains("/null")) {
                val req = GlideApp.with(itemView.context)
                    .load(it)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(requestOptions)

                if (book.isAudiobook) {
                    params.height = height
                    req.override(params.width, params.height)
                    image.requestLayout()
                } else {
                    params.height = layoutHeight
                    image.requestLayout()
                }
                req.transition(DrawableTransitionOptions.withCrossFade()).into(image)
            }
        }
        // Progress shows only in the MyBOOKS section, and the favourite button only in FAVS.
        showProgress(type == SectionMyBooksAdapter.Type.MyBOOKS,book)
        isFavs(type == SectionMyBooksAdapter.Type.FAVS)

    }

    protected fun isFavs(favs: Boolean) {
        // INVISIBLE keeps each button's space in the layout, so the row does not shift.
        menu.visibility = if (favs) View.INVISIBLE else View.VISIBLE
        fav.visibility = if (favs) View.VISIBLE else View.INVISIBLE
    }


    protected fun showProgress(show: Boolean, book: Book? = null) {

        if(show && book!=null) {
            bookProgress.visibility = View.VISIBLE
            bookProgressBar.visibility = View.VISIBLE
            if(book.isAudiobook){
                book.position?.let{position ->
                    val p = (if (position == "null") 0.0 else position.toDouble())*100
                    val pg =  (p/(book.chapterDuration?.toDouble() ?: Double.MAX_VALUE)).toInt()
                    bookProgressBar.progress = pg
                    bookProgress.text = "$pg%"
                }
            }else{
                val p = (book.pageFrom?.toDouble() ?: 0.0)*100
                // If pageTo is null, dividing by Double.MAX_VALUE gives 0. For example, pageFrom
                // 50 and pageTo 200 give 25%.
                val pg =  (p/(book.pageTo?.toDouble() ?: Double.MAX_VALUE)).toInt()
                bookProgressBar.progress = pg
                bookProgress.text = "$pg%"
            }
        } else{
            bookProgress.visibility = View.GONE
            bookProgressBar.visibility = View.GONE
        }
    }
}
