/*
 * Request body for SearchService, with a query that may be null and required origin, field and
 * paging.
 */
package com.evlalio.leamos.search.core.models

class Search(val query: String?, val origin: String, val field: String, val paginate: Paginate)
