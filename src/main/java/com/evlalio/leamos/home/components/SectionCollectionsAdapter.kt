/*
 * Shows each NewHomeItem of a section as a rounded, center-cropped image loaded with Glide.
 * Tapping an image opens NavigationUtils.showSemiCards on the content frame, passing the whole
 * list and the index that was tapped. Items of type "audio" keep their layout height, and all
 * other items are set to 144dp tall.
 */
package com.evlalio.leamos.home.components

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils

class SectionCollectionsAdapter(private val title: String, private val myDataset: ArrayList<NewHomeItem>, private val context: Context) :
    RecyclerView.Adapter<SectionCollectionsAdapter.MyViewHolder>() {

    /**
     * The 10dp corner radius is converted to pixels once per adapter, and every row shares these
     * request options.
     */
    private val round: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics).toInt()
    private val requestOptions: RequestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(round))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.section_item_layout, parent, false)
        val holder = MyViewHolder(view)
        // The listener is set once per holder and reads adapterPosition when the click happens, so
        // it follows whatever item the holder is bound to. It ignores NO_POSITION.
        holder.image.setOnClickListener {
            val position = holder.adapterPosition
            if(position == RecyclerView.NO_POSITION) return@setOnClickListener
            // The adapter's context must be a FragmentActivity, or this cast throws
            // ClassCastException.
            NavigationUtils.showSemiCards(context as FragmentActivity, R.id.content_frame, position, myDataset, null)
        }
        return holder
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = myDataset[position]
        val layoutParams = holder.image.layoutParams
        // Skip image URLs built from a missing path
        if (!item.image.contains("/null")) {
            with(
                GlideApp.with(context)
                    .load(item.image)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(requestOptions)
            ) {
                if (item.type == "audio") {
                    // Glide's single-argument override uses the value for both sides, so an audio
                    // image decodes square; a 300 px wide view gives 300 × 300.
                    override(layoutParams.width)
                } else {
                    // 144dp is 288 px at density 2.0, and the same size goes to Glide as the
                    // decode height.
                    layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144f, context.resources.displayMetrics).toInt()
                    holder.image.requestLayout()
                    override(layoutParams.width, layoutParams.height)
                }
                transition(DrawableTransitionOptions.withCrossFade()).into(holder.image)
            }
        } else {
            // Clearing cancels any load still pending for this recycled holder and removes the
            // previous item's image.
            GlideApp.with(context).clear(holder.image)
        }
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}
