/*
 * Shows a list of books as a cover, a title and, outside kids mode, an author, and opens the
 * book's detail screen when a cover is tapped. onCreateViewHolder picks the kids or normal row
 * layout from SessionManager's kids mode flag, and ViewHolder looks up the contributor view only
 * when that flag is off, so the two checks must agree. onBindViewHolder loads the cover with
 * Glide, sized by whether the book is an audiobook and cropped with rounded corners, then fills in
 * the text.
 */
package com.evlalio.leamos.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.SessionManager

class RecommendationsRecyclerAdapter(var mContext: Context, val books: ArrayList<Book>) : RecyclerView.Adapter<RecommendationsRecyclerAdapter.ViewHolder>() {

	inner class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView){
		var mImageView: ImageView = rootView.findViewById(R.id.ivPicture)
		var mTextView: TextView = rootView.findViewById(R.id.tvTitle)
		/**
		 * Kids rows have no contributor view, so the field stays null there and binding skips the
		 * author through the safe call.
		 */
		var mContributorName: TextView? = if (SessionManager.shared.isKidsMode) null else rootView.findViewById(R.id.tvContributorName)
	}

	override fun getItemCount(): Int {
		return this.books.size
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val book = books[position]

		val parentLayoutParams = holder.mImageView.layoutParams

		// Converts 10dp to pixels for the current screen density and uses the result as the corner
		// radius.
		val margin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, mContext.resources.displayMetrics).toInt()
		val requestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(margin))
		val request = GlideApp
			.with(mContext)
			.load(book.image!!.url)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
		if (book.isAudiobook) {
			// Glide's single-size override uses the width for both sides, so audiobook covers are
			// requested square.
			request.override(parentLayoutParams.width)
		} else {
			// Other books get a fixed 144dp height, and requestLayout makes the view pick up the
			// changed height.
			parentLayoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144f, mContext.resources.displayMetrics).toInt()
			request.override(parentLayoutParams.width, parentLayoutParams.height)

			holder.mImageView.requestLayout()
		}
		request
			.apply(requestOptions)
			.into(holder.mImageView)

		holder.mTextView.text = book.title
		holder.mContributorName?.text = book.author

		holder.mImageView.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				User.setCurrentBook(book)
				// The cast needs the adapter to be built with an activity context.
				NavigationUtils.showBookDetail(mContext as AppCompatActivity, R.id.content_frame)
			}
		})
	}

	override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
		val layout = if (!SessionManager.shared.isKidsMode) {
			LayoutInflater.from(mContext).inflate(R.layout.books_vertical_item, parent, false)
		} else {
			LayoutInflater.from(mContext).inflate(R.layout.books_vertical_item_kids, parent, false)
		}

		return ViewHolder(layout)
	}
}
