/*
 * Splits search into a view and a presenter. The presenter loads either first results or further
 * results for a query. The view shows those results, receives aggregations to build filters from,
 * and turns filters on.
 */
package com.evlalio.leamos.search.core.interfaces

import com.evlalio.leamos.models.Aggregations
import com.evlalio.leamos.models.hits.Hits

interface SearchContract {

    interface View {
        fun showSearchBooks(list: MutableList<Hits>)

        fun showMoreBooks(list: MutableList<Hits>)

        fun obtainFilter(aggregations: Aggregations)

        fun enableFilters()
    }

    interface Presenter {

        fun getBooks(query: String?)

        fun getMoreBooks(query: String?, totalItemCount: Int)

    }

}
