/*
 * Shows each NewHomeItemListImage as a banner. The title is drawn in the item's font color over a
 * rounded shape filled with its background color, next to a Glide image cropped to the same corner
 * radius. Tapping anywhere on a row calls NavigationUtils.showSemiCards with the tapped index. It
 * puts this list in the last argument and null in the slot that SectionCollectionsAdapter fills.
 */
package com.evlalio.leamos.home.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.NewHomeItemListImage
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils

class SectionImagesAdapter(private val myDataset: ArrayList<NewHomeItemListImage>, private val context: Context) :
    RecyclerView.Adapter<SectionImagesAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.section_item_for_image_layout, parent, false)
        val holder = MyViewHolder(view)
        holder.view.setOnClickListener {
            // The position is read when the click happens, and taps with NO_POSITION are ignored.
            val position = holder.adapterPosition
            if(position == RecyclerView.NO_POSITION) return@setOnClickListener
            // As in the collections adapter, the context must be a FragmentActivity for this cast.
            NavigationUtils.showSemiCards(context as FragmentActivity, R.id.content_frame, position, null, myDataset)
        }
        return holder
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = myDataset[position]
        holder.title.text = item.title
        // Color.parseColor throws on text it cannot read, such as "#12". Any exception here falls
        // back to black text.
        val  color = try {
            Color.parseColor(item.fontColor)
        } catch (e: Exception) {
            Color.parseColor("#000000")
        }

        holder.title.setTextColor(color)

        // The background uses the same fallback, but to white.
        val backgroundColor = try {
            Color.parseColor(item.background)
        } catch (e: Exception) {
            Color.parseColor("#FFFFFF")
        }

        // One 10dp radius is used twice: as a float for the background shape, and truncated for
        // the image's RoundedCorners. At density 2.75 that is 27.5 px for the shape and 27 px for
        // the image.
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics)
        // Each bind builds a new shape, so every row gets its own colored drawable.
        val shape = GradientDrawable()
        shape.setColor(backgroundColor)
        shape.cornerRadius = radius
        holder.background.background = shape
        val options: RequestOptions = RequestOptions()
            .transform(CenterCrop(), RoundedCorners(radius.toInt()))
        // Skip image URLs built from a missing path
        if (!item.image.contains("/null")) {
            GlideApp.with(context)
                .load(item.image)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .apply(options)
                .into(holder.image)
        } else {
            // Clearing stops a load still pending for this recycled holder and removes the
            // previous item's image.
            GlideApp.with(context).clear(holder.image)
        }
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var title = view.findViewById<TextView>(R.id.itemTitle)
        var background = view.findViewById<ConstraintLayout>(R.id.bannerBackground)
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}
