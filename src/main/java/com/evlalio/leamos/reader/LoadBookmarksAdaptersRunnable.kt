/*
 * Attaches the fragment's notes adapter and text-mark adapter to the notes and highlights list
 * views when run, so each list then shows that adapter's items.
 */
package com.evlalio.leamos.reader

import android.view.View
import android.widget.ListView

class LoadBookmarksAdaptersRunnable(
    private val notesList: ListView,
    private val highlightsList: ListView,
    private val fragment: CustomGVReaderGUIFragment,
    private val bookmarksList: View
) : Runnable {
    override fun run() {
        notesList.adapter = fragment.readerNotesAdapter
        highlightsList.adapter = fragment.readerTextMarkAdapter
    }
}
