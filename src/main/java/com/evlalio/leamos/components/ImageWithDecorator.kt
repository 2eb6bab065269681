/*
 * Toggles and restyles the decorations drawn over a cover. The favourite button comes from the
 * view's inflated children, and the play mark is created in code the first time it is needed.
 */
package com.evlalio.leamos.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.evlalio.leamos.R

/**
 * A book's cover (the layout's ivPicture) with its decorations: the favourite button (the
 * layout's favoriteBtn) and, for videos, a play mark over the cover.
 */
class ImageWithDecorator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var movieIcon: ImageView? = null

    /**
     * It is looked up on each access. While no child with that id has been added, it is null and
     * the favourite calls do nothing.
     */
    private val favoriteBtn: ImageView?
        get() = findViewById(R.id.favoriteBtn)

    fun showFavoriteIcon(show: Boolean) {
        favoriteBtn?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun changeToFavoriteIcon() {
        favoriteBtn?.setImageResource(R.drawable.icon_bookmarked_saved)
    }

    fun removeFromFavoriteIcon() {
        favoriteBtn?.setImageResource(R.drawable.icon_bookmarked)
    }

    fun showMovieIcon(show: Boolean) {
        // The play mark is built once, on the first show. Later calls only switch its visibility,
        // and hiding before that creates nothing.
        if (show && movieIcon == null) {
            movieIcon = ImageView(context).apply {
                setImageResource(android.R.drawable.ic_media_play)
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            }
            addView(movieIcon)
        }
        movieIcon?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
