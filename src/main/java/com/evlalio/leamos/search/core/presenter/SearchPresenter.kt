/*
 * Turns search requests into view updates. getBooks runs GetBooks and, from a body, sends the hits
 * to the view, then passes the aggregations on as filters and enables filtering. getMoreBooks runs
 * GetMoreBooks and hands its hits to showMoreBooks. A failed request shows an empty list in both
 * paths.
 */
package com.evlalio.leamos.search.core.presenter

import com.evlalio.leamos.search.core.actions.GetBooks
import com.evlalio.leamos.search.core.actions.GetMoreBooks
import com.evlalio.leamos.search.core.interfaces.FinishRequest
import com.evlalio.leamos.search.core.interfaces.SearchContract
import com.evlalio.leamos.search.core.models.SearchResult

import retrofit2.Response

class SearchPresenter(
    private val searchView: SearchContract.View,
    private val book: GetBooks,
    private val moreBooks: GetMoreBooks,

    ) :
    SearchContract.Presenter {

    override fun getBooks(query: String?) {
        book.build(query, object : FinishRequest {
            override fun onSuccess(response: Response<SearchResult>) {
                // body() is null for an HTTP error response, so such an answer leaves the view
                // unchanged, unlike onFail, which shows an empty list.
                response.body()?.let {
                    val books = it
                        .response
                        .hits.hits
                    searchView.showSearchBooks(books)

                    val aggregations = it
                        .response
                        .aggregations

                    searchView.obtainFilter(aggregations)
                    searchView.enableFilters()
                }
            }

            override fun onFail() {
                searchView.showSearchBooks(ArrayList())
            }

        })
    }

    /**
     * totalItemCount is passed on unchanged and ends up as the second Paginate argument, where the
     * first search uses 0.
     */
    override fun getMoreBooks(query: String?, totalItemCount: Int) {
        moreBooks.build(query, totalItemCount, object : FinishRequest {
            override fun onSuccess(response: Response<SearchResult>) {
                response.body()?.let {
                    val books = it
                        .response
                        .hits.hits

                    searchView.showMoreBooks(books)
                }
            }

            override fun onFail() {
                searchView.showMoreBooks(ArrayList())
            }
        })
    }
}
