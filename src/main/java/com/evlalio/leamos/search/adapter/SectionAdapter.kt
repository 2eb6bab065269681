/*
 * Builds a section view that inflates its own layout and fills an inner vertical RecyclerView with
 * a SearchAdapter over the given hits and favs.
 */
package com.evlalio.leamos.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.models.hits.Hits

class SectionAdapter(context: Context, hits: ArrayList<Hits>, favs: ArrayList<Boolean>, title: String = "", handler: View.OnClickListener? = null): ConstraintLayout(context) {
    private lateinit var titleLbl: TextView
    private lateinit var moreAbout: ImageButton

    init {
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.search_section, this, true)
        // An empty title hides the whole title bar and leaves titleLbl and moreAbout
        // uninitialized, so touching them later throws.
        if (title == "") {
            findViewById<ConstraintLayout>(R.id.sectionTitleBar).visibility = View.GONE
        } else {
            titleLbl = findViewById(R.id.sectionTitleLbl)
            titleLbl.text = title

            moreAbout = findViewById(R.id.gotoTabBtn)
            // A null handler leaves the button with no click listener.
            moreAbout.setOnClickListener(handler)
        }
        findViewById<RecyclerView>(R.id.sectionContainer).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.sectionContainer).adapter = SearchAdapter(context, hits, favs)
    }
}
