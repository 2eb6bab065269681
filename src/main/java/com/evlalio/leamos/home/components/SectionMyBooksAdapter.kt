package com.evlalio.leamos.home.components

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evlalio.leamos.R
import com.evlalio.leamos.components.menus.MenuBase
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.Network.BookDownloadManager

/**
 * Rows hold Book items for every type except NOTES, whose rows hold Highlight items. The type is
 * fixed at construction and picks one layout for all rows.
 */
class SectionMyBooksAdapter(private val ctx: Context, private val dataset: ArrayList<*>, private val type:Type = Type.MyBOOKS, val menuHandler: MenuBase? = null): RecyclerView.Adapter<RecyclerView.ViewHolder>(), MenuBase.OnItemUpdateListener {
    enum class Type() {
        MyBOOKS, FINISHED, FAVS, NOTES
    }

    /**
     * Returns null when the holder is no longer bound to a position, so click handlers do nothing.
     */
    private fun getItem(holder: RecyclerView.ViewHolder): Any? {
        val pos = holder.adapterPosition
        if (pos == RecyclerView.NO_POSITION) { return null }
        return dataset[pos]
    }

    init {
        this.menuHandler?.create(ctx)
        this.menuHandler?.setOnItemUpdateListener(this)
    }

    override fun itemUpdated(item: Any?, success: Boolean) {
        if (!success) { return }
        item?.let {
            // Looks the item up by equality because positions may have shifted since the menu
            // opened. Only the first match is removed, and an unknown item is ignored.
            val index = dataset.indexOf(it)
            if (index < 0) { return }
            dataset.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var vh: RecyclerView.ViewHolder
        if (type != Type.NOTES) {
            val book_item = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_mybooks_adult, parent, false)
            vh = MyBookViewHolder(book_item)
            vh.itemView.setOnClickListener { view ->
                User.setCurrentBook(getItem(vh) as Book?)
                User.getCurrentBook()?.let { book ->
                    EventsManager.logClickOpen(true, book, "myBooks", null)
                    BookDownloadManager.getInstance().resolve(book)
                }
            }
            vh.menu.setOnClickListener { v ->
                menuHandler?.let { handler ->
                    this.getItem(vh)?.let {
                        val book = it as Book
                        handler.showForItem(book, v)
                    }
                }
            }
            // Unfavouriting removes the row at once without waiting for any result. The position
            // is read at click time, since rows above may have been removed.
            vh.fav.setOnClickListener {
                val pos = vh.adapterPosition
                if (pos == RecyclerView.NO_POSITION) { return@setOnClickListener }
                val book = dataset[pos] as Book
                User.removeFavourite(ctx, book)
                dataset.removeAt(pos)
                notifyItemRemoved(pos)
            }
        } else {
            val book_item = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_myhighlights, parent, false)
            vh = MyHighlightsViewHolder(book_item)
            vh.menu.setOnClickListener { view ->
                menuHandler?.let { handler ->
                    val highlight = this.getItem(vh) as Highlight?
                    highlight?.let {
                        handler.showForItem(it, view)
                    }
                }
            }
        }
        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item : Any? = this.dataset[position]
        if (this.type != Type.NOTES) {
            (holder as MyBookViewHolder).bind(item as Book, this.type)
        } else {
            (holder as MyHighlightsViewHolder).bind(item as Highlight)
        }
    }

    override fun getItemCount() = this.dataset.size



}
