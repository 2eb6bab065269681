/*
 * Forwards the query, totalItemCount and the completion callback unchanged to the repository's
 * getMoreBooks, without checks of its own.
 */
package com.evlalio.leamos.search.core.actions

import com.evlalio.leamos.search.core.interfaces.FinishRequest
import com.evlalio.leamos.search.core.interfaces.SearchRepository

class GetMoreBooks(private val searchRepository: SearchRepository) {
    fun build(query: String?, totalItemCount: Int,onFinishRequest: FinishRequest) {
        searchRepository.getMoreBooks(query, totalItemCount, onFinishRequest)
    }
}
