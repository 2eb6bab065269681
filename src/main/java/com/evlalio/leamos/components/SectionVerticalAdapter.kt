/*
 * Shows NewHomeItem entries as vertical cards, each with a cover, title, author and favourite
 * toggle. Click handlers are attached once in onCreateViewHolder and read holder.adapterPosition
 * only when they fire, while onBindViewHolder sets just the image size, text and icon. The favs
 * list holds one favourite flag per position and is shared by the toggle and the binding, so it
 * must have an entry for every position in myDataset. Tapping a card makes a new Book from the
 * item User's current book and opens the detail screen, which requires context to be an
 * AppCompatActivity.
 */
package com.evlalio.leamos.components

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.SessionManager

import java.util.ArrayList

class SectionVerticalAdapter(private val context: Context, private val myDataset: ArrayList<NewHomeItem>, private val favs: ArrayList<Boolean>): RecyclerView.Adapter<SectionVerticalAdapter.MyViewHolder>() {
  class MyViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    var image: ImageView = view.findViewById(R.id.image)
    var title: TextView = view.findViewById(R.id.title)
    var author: TextView = view.findViewById(R.id.author)
    var favBtn = view.findViewById<ImageButton>(R.id.favBookIcon)
    var content: ConstraintLayout = view.findViewById(R.id.content_vertical)

    /**
     * Hides the favourite button but keeps its space when no user is logged in or kids mode is on.
     * This is checked once, when the holder is created, and not again on each bind.
     */
    init {
      if(!User.isLoggedIn() || SessionManager.shared.isKidsMode) {
        favBtn.visibility = View.INVISIBLE
      }
    }
  }

  private val bookImageHeight = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      144f,
      context.resources.displayMetrics
  ).toInt()

  /**
   * Set in onCreateViewHolder to the image height from the freshly inflated layout, so audio items
   * can go back to that height after a book bind has set 144dp on a recycled holder.
   */
  private var layoutImageHeight = ViewGroup.LayoutParams.WRAP_CONTENT

  private val round = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics).toInt()
  private val options = RequestOptions()
          .transform(CenterCrop(), RoundedCorners(round))

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
    val view: View = LayoutInflater.from(parent.context)
      .inflate(
        R.layout.section_item_vertical,
        parent, false
      )

    val holder = MyViewHolder(view)
    layoutImageHeight = holder.image.layoutParams.height

    holder.content.setOnClickListener {
      val position = holder.adapterPosition
      if (position == RecyclerView.NO_POSITION)    // Check for an unexpected position
        return@setOnClickListener// Can happen if an item in the list is removed

      val data = myDataset[position]
      User.setCurrentBook(Book(data))

      NavigationUtils.showBookDetail(context as AppCompatActivity, R.id.content_frame)
    }

    holder.favBtn.setOnClickListener {
      val position = holder.adapterPosition
      if (position == RecyclerView.NO_POSITION)  // Check for an unexpected position
        return@setOnClickListener// Can happen if an item in the list is removed

      val data = myDataset[position]
      val book = Book(data)

      // Only a FragmentActivity context can add or remove favourites; with any other context the
      // tap changes neither the icon nor favs.
      val activity = context as? FragmentActivity
      if(activity != null) {
        // If the item is not yet a favourite, the saved icon is shown and the book is added. If it
        // already is one, the plain icon is shown, the favourite flag is cleared, favouriteId is
        // set from id and the book is removed.
        if (!favs[position]) {
          holder.favBtn.setImageResource(R.drawable.icon_bookmarked_saved)
          book.setFavourite("1")
          User.addFavourite(activity, book)
        } else {
          holder.favBtn.setImageResource(R.drawable.icon_bookmarked)
          book.setFavourite("")
          book.favouriteId = book.id.toString()
          User.removeFavourite(activity, book)
        }
        favs[position] = !favs[position]
      }

    }
    return holder
  }

  override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
    val item = myDataset[position]
    val layoutParams = holder.image.layoutParams
    val request = GlideApp.with(context).load(item.image)
      .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

    // Audio items take the layout's own height and a square request as wide as the view; all other
    // items take the 144dp height and a width-by-height request.
    if(item.type == "audio") {
      layoutParams.height = layoutImageHeight
      holder.image.requestLayout()
      request.override(layoutParams.width)
    } else {
      layoutParams.height = bookImageHeight
      holder.image.requestLayout()
      request.override(layoutParams.width, layoutParams.height)
    }

    request
      .apply(options)
      .into(holder.image)

    holder.title.text = item.title
    holder.author.text = item.author

    // Resets to the plain icon first because holders are recycled and may still show the saved
    // icon from an earlier item.
    holder.favBtn.setImageResource(R.drawable.icon_bookmarked)
    if(favs[position]) {
      holder.favBtn.setImageResource(R.drawable.icon_bookmarked_saved)
    }
  }

  override fun getItemCount(): Int {
    return myDataset.size
  }
}
