/*
 * Callback pair a repository uses to report a search request's outcome; a failure carries no
 * detail.
 */
package com.evlalio.leamos.search.core.interfaces

import com.evlalio.leamos.search.core.models.SearchResult
import retrofit2.Response

interface FinishRequest {

    fun onSuccess(response: Response<SearchResult>)

    fun onFail()
}
