package com.evlalio.leamos.components

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R

/**
 * A search section of round images (the authors found) under a title bar, whose button runs
 * onMore. Laid out like search.adapter.SectionAdapter, on the same search_section layout.
 */
class SectionCircled(
    context: Context,
    items: LinkedHashMap<String, String>,
    title: String,
    onMore: () -> Unit
) : ConstraintLayout(context) {

    private val adapter = SectionCircledAdapter(context, items)

    init {
        LayoutInflater.from(context).inflate(R.layout.search_section, this, true)
        findViewById<TextView>(R.id.sectionTitleLbl).text = title
        findViewById<ImageButton>(R.id.gotoTabBtn).setOnClickListener { onMore() }
        findViewById<RecyclerView>(R.id.sectionContainer).layoutManager = GridLayoutManager(context, SPAN_COUNT)
        findViewById<RecyclerView>(R.id.sectionContainer).adapter = adapter
    }

    fun replaceData(items: LinkedHashMap<String, String>) {
        adapter.replaceData(items)
    }

    companion object {
        private const val SPAN_COUNT = 3
    }
}
