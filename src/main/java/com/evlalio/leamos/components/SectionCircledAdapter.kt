/*
 * Shows name/URL pairs as grid cells built in code, one cell per entry. The map is copied into a
 * list of pairs so cells can be fetched by position. replaceData swaps that list and redraws every
 * cell, and each bind loads the image through Glide into a circular crop.
 */
package com.evlalio.leamos.components

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.GlideApp

/**
 * A grid cell per entry of items (a name and its image URL): the image in a circle with the name
 * under it. Entries keep the map's order.
 */
class SectionCircledAdapter(
    private val context: Context,
    items: LinkedHashMap<String, String>
) : RecyclerView.Adapter<SectionCircledAdapter.ViewHolder>() {

    /**
     * This is a snapshot: later changes to the caller's map show up only after replaceData.
     */
    private var entries = items.entries.map { Pair(it.key, it.value) }

    class ViewHolder(view: LinearLayout, val image: ImageView, val name: TextView) : RecyclerView.ViewHolder(view)

    fun replaceData(items: LinkedHashMap<String, String>) {
        entries = items.entries.map { Pair(it.key, it.value) }
        notifyDataSetChanged()
    }

    /**
     * Turns dp into pixels for this screen and cuts off any fraction, so 104dp at density 2.75
     * gives 286 px.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // A 104dp cell: an 88dp circle and one line of name.
        val cell = LinearLayout(context)
        cell.orientation = LinearLayout.VERTICAL
        cell.gravity = Gravity.CENTER_HORIZONTAL
        cell.layoutParams = ViewGroup.LayoutParams(dp(104f), ViewGroup.LayoutParams.WRAP_CONTENT)
        val image = ImageView(context)
        image.layoutParams = LinearLayout.LayoutParams(dp(88f), dp(88f))
        val name = TextView(context)
        name.gravity = Gravity.CENTER
        name.maxLines = 2
        cell.addView(image)
        cell.addView(name)
        return ViewHolder(cell, image, name)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (name, url) = entries[position]
        holder.name.text = name
        // Glide ties the request to the context and cancels an older load into the same recycled
        // ImageView. RESOURCE caches the image after decoding, and a failed load shows the logo.
        GlideApp.with(context)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .apply(RequestOptions().transform(CircleCrop()))
            .error(R.drawable.logofinal)
            .into(holder.image)
    }

    override fun getItemCount(): Int = entries.size
}
