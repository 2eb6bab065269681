/*
 * Passes a query and its completion callback straight to the repository's getBooks, adding no
 * logic of its own.
 */
package com.evlalio.leamos.search.core.actions

import com.evlalio.leamos.search.core.interfaces.FinishRequest
import com.evlalio.leamos.search.core.interfaces.SearchRepository

class GetBooks(private val searchRepository: SearchRepository) {
    fun build(query: String?, onFinishRequest: FinishRequest) {
        searchRepository.getBooks(query, onFinishRequest)
    }
}
