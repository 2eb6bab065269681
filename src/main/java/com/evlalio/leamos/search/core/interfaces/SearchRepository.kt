/*
 * Loads first or further search result pages for a query and reports the outcome through the given
 * FinishRequest callback.
 */
package com.evlalio.leamos.search.core.interfaces

interface SearchRepository {

    fun getBooks(query: String?, onFinishRequest: FinishRequest)

    fun getMoreBooks(query: String?, totalItemCount: Int, onFinishRequest: FinishRequest)
}
