/*
 * Response body from SearchService, wrapping the shared models Response type.
 */
package com.evlalio.leamos.search.core.models

import com.evlalio.leamos.models.Response

class SearchResult(val response: Response)
