/*
 * Binds a home collection row made of a title, a horizontal list of the collection's items fed by
 * SectionCollectionsAdapter, and a more button. The title and the more button both open the same
 * collection screen, passing the collection's id, title, description and a header image. Each bind
 * creates a new layout manager and adapter, so a recycled holder replaces the previous
 * collection's items entirely.
 */
package com.evlalio.leamos.home.components

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.CollectionNewHome
import com.evlalio.leamos.utils.NavigationUtils

class CollectionViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

    private val titleSection: TextView = itemView.findViewById(R.id.title_section)
    private val sectionContent: RecyclerView = itemView.findViewById(R.id.section_content)
    /**
     * This id comes from the readium launcher's R class, so the inflated layout must hold a view
     * with that id or building the holder fails.
     */
    private val btnMore: ImageButton = itemView.findViewById(org.readium.sdk.android.launcher.R.id.actions)

    fun setCollectionDetails(context: Context, collection:CollectionNewHome, kidsMode:Boolean) {


        this.titleSection.text = collection.title

        this.titleSection.setOnClickListener {
            // Fall back to the collection image when the header URL is missing
            val header = if(collection.header.contains("/null"))  collection.image
            else collection.header
            NavigationUtils.showCollection(context as AppCompatActivity, R.id.content_frame, collection.id.toString(), collection.title, header, collection.description)
        }

        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        linearLayoutManager.isItemPrefetchEnabled = true


        // Tells the inner list that its own size does not depend on its items, so item changes
        // need no relayout of the row.
        this.sectionContent.setHasFixedSize(true)
        this.sectionContent.layoutManager = linearLayoutManager
        this.sectionContent.adapter = SectionCollectionsAdapter(collection.title, collection.items, context)

        // The kids icon replaces the button image only when kidsMode is true.
        if (kidsMode) {
            btnMore.setImageResource(R.drawable.ic_right_kids)
        }

        this.btnMore.setOnClickListener {
            // This is the same fallback as the title click: a header URL containing "/null" is
            // swapped for the collection image.
            val header = if(collection.header.contains("/null")) collection.image
            else collection.header
            NavigationUtils.showCollection(context as AppCompatActivity, R.id.content_frame, collection.id.toString(), collection.title, header, collection.description)
        }

    }

}
