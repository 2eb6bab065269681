/*
 * Binds a list of audiobook chapters to RecyclerView rows, each showing a chapter label and a
 * formatted duration. The adapter inflates rows with the given context and reads each row from the
 * shared chapters list by position. A tap on a row reports that row's index back through the
 * callback.
 */
package com.evlalio.leamos.audiobook.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.audiobook.models.Chapter
import com.evlalio.leamos.utils.StringUtils

class ChapterItemAdapter(
    private val ctx: Context,
    val chapters: ArrayList<Chapter>,
    val onItemClickListener: (Int) -> Unit
) : RecyclerView.Adapter<ChapterItemAdapter.ItemViewHolder>() {

    inner class ItemViewHolder(val item: View) : RecyclerView.ViewHolder(item) {
        val play: ImageView = item.findViewById(R.id.playIcon)
        val chapterLbl: TextView = item.findViewById(R.id.chapterLbl)
        val time: TextView = item.findViewById(R.id.timeLbl)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.audio_chapter_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return chapters.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        with(holder) {
            with(chapterLbl) {
                // A positive part number adds a part suffix. For example, chapter 3 part 2 reads
                // "Capitulo 3 - Parte 2", while part 0 or below shows only "Capitulo 3".
                text = if(chapters[position].part > 0) {
                    "Capitulo ${chapters[position].chapter} - Parte ${chapters[position].part}"
                } else {
                    "Capitulo ${chapters[position].chapter}"
                }
            }
            with(time) {
                text = StringUtils.convertDate(chapters[position].duration)
            }
        }
        // The callback receives the adapter position captured when the row was bound, not the
        // chapter object itself.
        holder.itemView.setOnClickListener { onItemClickListener(position) }
    }
}
