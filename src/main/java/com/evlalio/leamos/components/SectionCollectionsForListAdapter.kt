/*
 * Shows a list of Book items as image tiles in a RecyclerView. onCreateViewHolder inflates
 * section_item_layout, and onBindViewHolder loads each cover through Glide, centre-cropped with
 * rounded corners and sized by the item's format. A tap makes the tapped book User's current book
 * and then opens the book detail screen. The tap handler casts context to AppCompatActivity, so
 * context must be one.
 */
package com.evlalio.leamos.components

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils

import java.util.ArrayList

class SectionCollectionsForListAdapter(
  private val myDataset: ArrayList<Book>,
  private val context: Context
): RecyclerView.Adapter<SectionCollectionsForListAdapter.MyViewHolder>() {
  class MyViewHolder(val view: View): RecyclerView.ViewHolder(view) {
    var image: ImageView = view.findViewById(R.id.image)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
    val view: View = LayoutInflater.from(parent.context).inflate(
      R.layout.section_item_layout, parent,
      false
    )
    return MyViewHolder(view)
  }

  override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
    val item = myDataset[position]
    val layoutParams = holder.image.layoutParams
    // Corner radius of 10dp converted to pixels and truncated, so at density 2.0 it is 20px.
    val round =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics).toInt()
    val options = RequestOptions()
      .transform(CenterCrop(), RoundedCorners(round))

    val request = GlideApp.with(context).load(item.imageUrl)
      .diskCacheStrategy(DiskCacheStrategy.ALL).apply(options)
    val format: String = item.format
    // Items in any format other than wma or mp3 get a fixed height of 144dp (432px at density 3.0)
    // and a request sized to both dimensions. Audio formats keep the layout's height, and Glide's
    // single-value override asks for a square the width of the view.
    if (format != "wma" && format != "mp3") {
      layoutParams.height = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        144f,
        context.resources.displayMetrics
      ).toInt()
      holder.image.requestLayout()
      request.override(layoutParams.width, layoutParams.height)
    } else {
      request.override(layoutParams.width)
    }

    request.transition(DrawableTransitionOptions.withCrossFade())
      .into(holder.image)

    holder.image.setOnClickListener {
      // Uses the book User already holds for this itemUpc if there is one; otherwise it wraps the
      // list item in a new models.Book.
      val book = User.getBookByIsbn(myDataset[position].itemUpc)
      if (book != null) {
        User.setCurrentBook(book)
      } else {
        User.setCurrentBook(com.evlalio.leamos.models.Book(myDataset[position]))
      }

      NavigationUtils.showBookDetail(context as AppCompatActivity, R.id.content_frame)
    }
  }

  override fun getItemCount(): Int {
    return myDataset.size
  }
}
