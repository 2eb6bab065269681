/*
 * Wires the reader's main control bar when run. The table of contents, tools menu and bookmarks
 * buttons each get a listener that holds this runnable and reaches the fragment through
 * getFragment. Users who are not test users and have no subscription also see the sample section,
 * whose subscribe button gets its own listener. The bookmarks button is disabled when the book's
 * format does not support highlight.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import com.evlalio.leamos.R
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.SessionManager

internal class MainControlsRunnable(private val fragment: CustomGVReaderGUIFragment) : Runnable {

    public fun getFragment() : CustomGVReaderGUIFragment {
        return fragment
    }
    /**
     * Every lookup goes through requireView, so this must run while the fragment's view exists;
     * otherwise requireView throws IllegalStateException.
     */
    override fun run() {
        fragment.requireView().findViewById<ImageButton>(R.id.tocBtn).setOnClickListener(
            TocClickListener(this@MainControlsRunnable)
        )

        fragment.requireView().findViewById<ImageButton>(R.id.toolsMenuBtn).setOnClickListener(
            ToolsButtonClickListener(this@MainControlsRunnable)
        )

        fragment.requireView().findViewById<ImageButton>(R.id.bookmarksBtn).setOnClickListener(
            BookmarksClickListener(this@MainControlsRunnable)
        )

        if (!User.isTest && !SessionManager.shared.subscripted) {
            fragment.requireView().findViewById<LinearLayout>(R.id.sampleSection).setVisibility(
                View.VISIBLE
            )

            fragment.requireView().findViewById<Button>(R.id.btnSampleSubscribe).setOnClickListener(
                SubscribeClickListener(this@MainControlsRunnable)
            )
        }

        val book = fragment.book

        if (!book.format.supportHighlight()) {
            fragment.requireView().findViewById<ImageButton>(R.id.bookmarksBtn).setEnabled(false)
        }
    }
}
