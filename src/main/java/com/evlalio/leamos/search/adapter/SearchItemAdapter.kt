/*
 * Lists search hits as rows showing their titles and hands the tapped row's title to clickHandler,
 * leaving what follows to the caller.
 */
package com.evlalio.leamos.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.models.hits.Hits

class SearchItemAdapter(
    private val ctx: Context,
    val dataSet: MutableList<Hits>,
    val clickHandler: (phrase: String) -> Unit
) : RecyclerView.Adapter<SearchItemAdapter.SearchItemHolder>() {
    inner class SearchItemHolder(view: View): RecyclerView.ViewHolder(view) {
        var item = view.findViewById<TextView>(R.id.resultItemText)
        var searchBtn = view.findViewById<LinearLayout>(R.id.searchedBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchItemHolder {
        val item = LayoutInflater.from(ctx).inflate(R.layout.search_item, parent, false)
        return SearchItemHolder(item)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: SearchItemHolder, position: Int) {
        val hit = dataSet[position]
        // A missing source or title gives an empty string, which is both shown and passed to
        // clickHandler.
        val text = hit.source()?.title.orEmpty()
        holder.item.text = text

        // Only the searchedBtn area reacts to taps, and it passes the text captured at bind time.
        holder.searchBtn.setOnClickListener {
            clickHandler(text)
        }
    }
}
