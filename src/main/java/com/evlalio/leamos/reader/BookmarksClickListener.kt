/*
 * Hides the reader controls, then opens bookmarks, on the fragment held by the owning
 * MainControlsRunnable.
 */
package com.evlalio.leamos.reader

import android.view.View

internal class BookmarksClickListener(
    val runnable: MainControlsRunnable,
) : View.OnClickListener {
    override fun onClick(view: View) {
        runnable.getFragment().hideControls()
        runnable.getFragment().openBookmarks()
    }
}
