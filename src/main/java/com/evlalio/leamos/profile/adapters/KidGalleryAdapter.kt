package com.evlalio.leamos.profile.adapters

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.utils.GlideApp

/**
 * The kid avatars as round images. A tap selects one (only one stays selected) and hands its
 * position to onSelect.
 */
class KidGalleryAdapter(
    private val context: Context,
    private val images: List<Int>,
    private val onSelect: (position: Int) -> Unit
) : RecyclerView.Adapter<KidGalleryAdapter.ViewHolder>() {

    private var selected = RecyclerView.NO_POSITION

    class ViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Each cell is a square of the gallery's 152dp column.
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 152f, context.resources.displayMetrics).toInt()
        val image = ImageView(context)
        image.layoutParams = ViewGroup.LayoutParams(size, size)
        return ViewHolder(image)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        GlideApp.with(context)
            .load(images[position])
            .apply(RequestOptions().transform(CircleCrop()))
            .into(holder.image)
        holder.image.isSelected = position == selected
        // Unselected avatars are dimmed once a choice has been made.
        holder.image.alpha = if (selected == RecyclerView.NO_POSITION || position == selected) 1F else 0.5F
        holder.image.setOnClickListener {
            val tapped = holder.adapterPosition
            if (tapped == RecyclerView.NO_POSITION) return@setOnClickListener
            selected = tapped
            notifyDataSetChanged()
            onSelect(tapped)
        }
    }

    override fun getItemCount(): Int = images.size
}
