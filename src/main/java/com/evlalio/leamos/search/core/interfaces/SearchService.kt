/*
 * Retrofit endpoint that sends a Search as the body of a POST to /searchElastic. It returns a Call
 * that does nothing until it is executed or enqueued.
 */
package com.evlalio.leamos.search.core.interfaces

import com.evlalio.leamos.search.core.models.Search
import com.evlalio.leamos.search.core.models.SearchResult
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface SearchService {

    @POST("/searchElastic")
    fun getBooks(@Body search: Search): Call<SearchResult>


}
