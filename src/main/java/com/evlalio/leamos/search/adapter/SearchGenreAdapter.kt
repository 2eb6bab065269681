/*
 * Shows each genre as a tile with its title and a Glide-loaded image; a tap reports an event and
 * opens a SearchGenreFragment for that genre in the activity's content frame.
 */
package com.evlalio.leamos.search.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evlalio.leamos.R
import com.evlalio.leamos.search.SearchGenreFragment
import com.evlalio.leamos.search.core.models.Genre
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.addFragment
import com.evlalio.leamos.utils.GlideApp

class SearchGenreAdapter(private val ctx: Context, private val genres: ArrayList<Genre>): RecyclerView.Adapter<SearchGenreAdapter.GenreViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        val item = LayoutInflater.from(ctx).inflate(R.layout.search_genre_item, parent, false)
        return GenreViewHolder(item)
    }

    override fun getItemCount(): Int {
        return genres.size
    }

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        val genre = genres[position]

        holder.title.text = genre.title
        // RESOURCE keeps the decoded image in the disk cache, so a recycled tile can reuse it
        // without decoding the download again.
        GlideApp.with(ctx).load(genre.imageUrl).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.image)
        // The listener is replaced on every bind, so a recycled holder acts on its current genre;
        // the cast requires ctx to be an AppCompatActivity, or the tap throws ClassCastException.
        holder.item.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("Palabra", genre.title)
            EventsManager.reportEvent("Buscó por Género",bundle)
            (ctx as AppCompatActivity).addFragment(SearchGenreFragment.newInstance(genre.id, genre.title), R.id.content_frame, true)
        }
    }

    /**
     * Looks both views up once per inflated row, so binding only sets their contents.
     */
    inner class GenreViewHolder(val item: View): RecyclerView.ViewHolder(item) {
        val image: ImageView = item.findViewById(R.id.genreImage)
        val title: TextView = item.findViewById(R.id.genreTitle)
    }
}
