/*
 * Builds one titled, horizontally scrolling row of book covers for a fixed list handed in at
 * creation. After that, the only change the row allows is hiding its more button.
 */
package com.evlalio.leamos.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.core.models.Book

/**
 * A titled horizontal row of covers for list screens, laid out like a home collection row
 * (section_layout); its covers come from SectionCollectionsForListAdapter.
 */
class SectionCollectionsForList(
    context: Context,
    title: String,
    books: ArrayList<Book>
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.section_layout, this, true)
        findViewById<TextView>(R.id.title_section).text = title
        val content = findViewById<RecyclerView>(R.id.section_content)
        // The row's size does not follow its contents, so adapter changes need not relayout the
        // list itself.
        content.setHasFixedSize(true)
        content.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        content.adapter = SectionCollectionsForListAdapter(books, context)
    }

    fun hideMoreButton() {
        // GONE, not INVISIBLE, so the button no longer takes up space in the layout.
        findViewById<ImageButton>(R.id.actions).visibility = View.GONE
    }
}
