/*
 * Runs both searches through SearchService with the same fixed Search values, which differ only in
 * the second Paginate argument: 0 for the first request and the caller's item count for later
 * ones, with 20 as the first argument each time. Each call is enqueued asynchronously, and its
 * outcome goes to the given FinishRequest: onSuccess for any received response, onFail when the
 * call itself fails.
 */
package com.evlalio.leamos.search.core.repository

import com.evlalio.leamos.search.core.interfaces.FinishRequest
import com.evlalio.leamos.search.core.interfaces.SearchRepository
import com.evlalio.leamos.search.core.interfaces.SearchService
import com.evlalio.leamos.search.core.models.Paginate
import com.evlalio.leamos.search.core.models.Search
import com.evlalio.leamos.search.core.models.SearchResult

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiSearchRepository(private val service: SearchService) : SearchRepository {
    override fun getBooks(query: String?, onFinishRequest: FinishRequest) {
        service.getBooks(Search(query, "leamos-ar", "all", Paginate(20, 0)))
            .enqueue(object : Callback<SearchResult> {
                override fun onResponse(
                    call: Call<SearchResult>,
                    response: Response<SearchResult>,
                ) {
                    // An HTTP error status also arrives here as success, so the callback has to
                    // check the body itself.
                    onFinishRequest.onSuccess(response)
                }

                override fun onFailure(call: Call<SearchResult>, t: Throwable) {
                    onFinishRequest.onFail()
                }
            })
    }

    override fun getMoreBooks(query: String?, totalItemCount: Int, onFinishRequest: FinishRequest) {
        service.getBooks(Search(query, "leamos-ar", "all", Paginate(20, totalItemCount)))
            .enqueue(object : Callback<SearchResult> {
                override fun onResponse(
                    call: Call<SearchResult>,
                    response: Response<SearchResult>,
                ) {
                    onFinishRequest.onSuccess(response)
                }

                override fun onFailure(call: Call<SearchResult>, t: Throwable) {
                    onFinishRequest.onFail()
                }
            })
    }

}
