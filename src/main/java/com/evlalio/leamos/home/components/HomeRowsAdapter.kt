/*
 * Drives the home screen's vertical list: an optional my-books row followed by one row per entry
 * of the home data's map. Each map entry's objectHome picks the row type, and binding finds the
 * collection, featured book or image list whose id matches that entry. setMyBooks and setHomeData
 * only swap the backing data, so the caller must notify the adapter for the list to refresh. Login
 * state is read on every call, so row count, types and indexes shift together.
 */
package com.evlalio.leamos.home.components

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.NewHomeResponse
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.SessionManager

class HomeRowsAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var myBooks = ArrayList<Book>()
    private var myDataset = NewHomeResponse(ArrayList(), ArrayList(), ArrayList(), ArrayList())
    /**
     * This is read once when the adapter is built, so a later kids-mode change is not seen by this
     * instance.
     */
    private val kidsMode = SessionManager.shared.isKidsMode

    /**
     * Holds the most recently created my-books holder; isAudioMode is copied into it only at
     * creation.
     */
    private var myEbooksViewHolder: MyBooksViewHolder? = null

    var isAudioMode: Boolean = false

    companion object {
        const val TYPE_MY_BOOKS = 1
        const val TYPE_COLLECTION = 2
        const val TYPE_BOOK = 3
        const val TYPE_LIST_IMAGE = 4
    }

    fun setMyBooks(books: ArrayList<Book>) {
        myBooks = books
    }

    fun setHomeData(homeData: NewHomeResponse) {
        myDataset = homeData
    }

    override fun getItemViewType(position: Int): Int {
        var index = position

        // For example, when logged in with owned books, position 0 is the my-books row and
        // position 1 reads map entry 0.
        if (User.isLoggedIn() && index == 0 && myBooks.isNotEmpty()) {
            return TYPE_MY_BOOKS
        }

        // The "my books" row shifts every home row by one
        if (User.isLoggedIn() && myBooks.isNotEmpty()) {
            index--
        }

        // A null map, a null objectHome or any unrecognized value falls through to
        // TYPE_COLLECTION.
        return when (myDataset.map?.get(index)?.objectHome) {
            "book" -> TYPE_BOOK
            "listImages" -> TYPE_LIST_IMAGE
            else -> TYPE_COLLECTION
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when(viewType) {
        TYPE_MY_BOOKS -> {
            val layout = LayoutInflater.from(context).inflate(R.layout.section_layout_mybooks_kids, parent, false)
            myEbooksViewHolder = MyBooksViewHolder(layout)
            myEbooksViewHolder?.isAudio = isAudioMode
            myEbooksViewHolder!!
        }
        TYPE_COLLECTION -> {
            CollectionViewHolder(LayoutInflater.from(context).inflate(R.layout.section_layout, parent, false))
        }
        TYPE_BOOK -> {
            BookViewHolder(LayoutInflater.from(context).inflate(R.layout.feature_book_layout, parent, false))
        }
        TYPE_LIST_IMAGE -> {
            ListImageViewHolder(LayoutInflater.from(context).inflate(R.layout.section_for_images_layout, parent, false))
        }
        else -> throw NullPointerException("null cannot be cast to non-null type androidx.recyclerview.widget.RecyclerView.ViewHolder")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var index = position
        // This is the same one-row shift as in getItemViewType, so index points into the map while
        // position counts the my-books row.
        if (User.isLoggedIn() && myBooks.isNotEmpty()) {
            index--
        }
        when(getItemViewType(position)) {
            TYPE_MY_BOOKS -> (holder as MyBooksViewHolder).setMyBooksDetails(myBooks)
            TYPE_COLLECTION -> {
                // Without a map the count is at most one, the my-books row, so map!! is reached
                // only when a map exists; with no matching collection the method returns without
                // binding.
                val collection = myDataset.collections?.find { it.id == myDataset.map!![index].id } ?: return
                (holder as CollectionViewHolder).setCollectionDetails(context, collection, kidsMode)
            }
            TYPE_BOOK -> {
                val book = myDataset.featuredBooks?.find { it.id == myDataset.map!![index].id } ?: return
                (holder as BookViewHolder).setBookDetails(context, book)
            }
            TYPE_LIST_IMAGE -> {
                val listImage = myDataset.listImages?.find { it.id == myDataset.map!![index].id } ?: return
                (holder as ListImageViewHolder).setListImageDetails(context, listImage)
            }
        }
    }

    override fun getItemCount(): Int {
        val len = myDataset.map?.size ?: 0
        // For example, a map of 5 entries gives 6 rows when logged in with owned books, and 5
        // otherwise.
        return if(myBooks.isNotEmpty() && User.isLoggedIn()) len + 1 else len
    }
}
