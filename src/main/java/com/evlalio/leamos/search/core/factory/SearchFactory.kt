/*
 * Wires the search feature by hand: a Retrofit-created SearchService feeds an ApiSearchRepository,
 * both search actions wrap that repository, and the presenter receives them along with the view.
 * Each call builds a fresh client, service and repository.
 */
package com.evlalio.leamos.search.core.factory

import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.search.core.actions.GetBooks
import com.evlalio.leamos.search.core.actions.GetMoreBooks
import com.evlalio.leamos.search.core.interfaces.SearchContract
import com.evlalio.leamos.search.core.interfaces.SearchRepository
import com.evlalio.leamos.search.core.interfaces.SearchService
import com.evlalio.leamos.search.core.presenter.SearchPresenter
import com.evlalio.leamos.search.core.repository.ApiSearchRepository

class SearchFactory {
    companion object {
        fun createSearchPresenter(searchView: SearchContract.View): SearchContract.Presenter {
            val retrofitClient = RetrofitClient()
            val service: SearchService = retrofitClient.getRetrofitInstance(false).create(SearchService::class.java)
            val searchRepository: SearchRepository = ApiSearchRepository(service)

            // Both actions share this one repository, so initial and follow-up loads go through
            // the same service instance.
            val getBooks = GetBooks(searchRepository)
            val getMoreBooks = GetMoreBooks(searchRepository)

            return SearchPresenter(searchView, getBooks, getMoreBooks)
        }
    }
}
