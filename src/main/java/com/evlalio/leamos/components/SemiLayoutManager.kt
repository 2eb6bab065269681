/*
 * A LinearLayoutManager whose horizontal scrolling can be switched off by setting blockScroll to
 * true. Vertical scrolling, scroll extent and scroll offset behave as in the base class.
 */
package com.evlalio.leamos.components

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SemiLayoutManager : LinearLayoutManager {
  var blockScroll = false

  constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

  override fun canScrollHorizontally(): Boolean {
    // While blockScroll is true, RecyclerView treats the list as unable to scroll horizontally.
    if (blockScroll) return false
    return super.canScrollHorizontally()
  }

  override fun computeHorizontalScrollExtent(state: RecyclerView.State): Int {
    return super.computeHorizontalScrollExtent(state)
  }

  override fun computeHorizontalScrollOffset(state: RecyclerView.State): Int {
    return super.computeHorizontalScrollOffset(state)
  }

}
