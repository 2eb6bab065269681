/*
 * Requests the next page when a list scrolled by a LinearLayoutManager nears its end. Each scroll
 * compares the item count with the count saved after the last load: growth ends the pending load,
 * a drop restarts paging, and nearing the end calls onLoadMore once until the count grows again.
 */
package com.evlalio.leamos.recyclerview

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessRecyclerOnScrollListener : RecyclerView.OnScrollListener() {
  private val startingPage = 1
  private var currentPage = 1

  /**
   * The minimum amount of items to have below your current scroll position before loading more.
   */
  private var minItemsBeforeNextLoad = 10

  private var latestTotalItemCount = 0

  private var isLoading = true

  private lateinit var layoutManager: LinearLayoutManager

  abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    layoutManager = recyclerView.layoutManager as LinearLayoutManager

    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

    val totalItemCount = layoutManager.itemCount

    if (totalItemCount < latestTotalItemCount) {
      this.currentPage = this.startingPage
      this.latestTotalItemCount = totalItemCount
    }

    if (isLoading && totalItemCount > latestTotalItemCount) {
      isLoading = false
      latestTotalItemCount = totalItemCount
    }

    // Example: with 20 items and last visible position 11, 11 + 10 = 21 > 20, so page 2 is
    // requested.
    if (!isLoading && (lastVisibleItemPosition + minItemsBeforeNextLoad) > totalItemCount) {
      currentPage++
      onLoadMore(currentPage, totalItemCount, recyclerView)
      isLoading = true
    }
  }

}
