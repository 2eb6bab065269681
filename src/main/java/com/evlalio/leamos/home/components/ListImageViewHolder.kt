/*
 * Binds a home row of images: it sets the section title, hiding it when empty, and fills a
 * horizontal inner list from the row's collections through SectionImagesAdapter. Each bind builds
 * a new layout manager and adapter, so a recycled holder drops the previous row's images.
 */
package com.evlalio.leamos.home.components

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.NewListImageHome

class ListImageViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

    private val titleSection: TextView = itemView.findViewById(R.id.title_section)
    private val sectionContent: RecyclerView = itemView.findViewById(R.id.section_content)

    fun setListImageDetails(context: Context, listImage: NewListImageHome) {

        this.titleSection.text = listImage.title
        // GONE rather than INVISIBLE removes the title's space, so an untitled row starts directly
        // with its images.
        this.titleSection.visibility = if(listImage.title.isEmpty()) View.GONE else View.VISIBLE

        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        linearLayoutManager.isItemPrefetchEnabled = true


        this.sectionContent.setHasFixedSize(true)
        this.sectionContent.layoutManager = linearLayoutManager
        this.sectionContent.adapter = SectionImagesAdapter(listImage.collections, context )

    }

}
