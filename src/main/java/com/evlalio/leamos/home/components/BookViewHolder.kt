/*
 * Binds one featured home item to a row by showing its title and loading its cover through Glide,
 * which caches the decoded resource on disk. Tapping the cover stores a Book built from the item
 * as the user's current book, then opens the book detail screen in the content frame.
 */
package com.evlalio.leamos.home.components

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils

class BookViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
    private val highlightedBook: TextView = itemView.findViewById(R.id.highlightedBook)
    private val bookImage: ImageView = itemView.findViewById(R.id.book_image)


    fun setBookDetails(context: Context, book:NewHomeItem) {

        this.highlightedBook.text = book.title

        GlideApp.with(context).load(book.image)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(this.bookImage)

        this.bookImage.setOnClickListener {
            User.setCurrentBook(Book(book))
            // The cast assumes the context passed to setBookDetails is an AppCompatActivity; any
            // other context throws a ClassCastException when the cover is tapped.
            NavigationUtils.showBookDetail(context as AppCompatActivity, R.id.content_frame)
        }

    }
}
