/*
 * Extends the shared ExpandableListAdapter for the table of contents. An indicator tap toggles a
 * group's expansion. A title tap shows progress, hands navigation to a TocTextClickRunnable on a
 * new thread and closes the TOC popup.
 */
package com.evlalio.leamos.reader

import android.content.Context
import android.view.View
import android.widget.ExpandableListView
import com.evlalio.leamos.adapters.ExpandableListAdapter
import kotlin.jvm.internal.Ref

open class TocExpandableListAdapter(
    val fragment: CustomGVReaderGUIFragment,
    private val expListView: ExpandableListView?,
    listDataHeader: List<*>,
    listDataChild: HashMap<*, *>,
    private val current: Ref.ObjectRef<*>,
    context: Context,
    list1: List<String>,
    map1: HashMap<String, List<String>>,
    s: String
) : ExpandableListAdapter(
    context,
    list1,
    map1,
    s
) {
    /**
     * The toggle follows the reported state: an expanded group collapses and a collapsed one
     * expands. Nothing happens when expListView is null.
     */
    override fun OnIndicatorClick(isExpanded: Boolean, position: Int, v: View) {
        if (isExpanded)
            expListView?.collapseGroup(position) else expListView?.expandGroup(position)
    }

    override fun OnTextClick(v: View) {
        fragment.showProgress(true)
        // The popup is dismissed as soon as the thread starts, without waiting for the navigation.
        Thread(TocTextClickRunnable(this, v)).start()
        fragment.tocPopup?.dismiss()
    }

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
