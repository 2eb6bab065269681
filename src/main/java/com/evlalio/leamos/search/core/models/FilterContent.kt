/*
 * Holds the four filter groups: authors, publisher, categories and language. Each group is its own
 * FilterOption, and the whole object is Serializable so it can be passed between components.
 */
package com.evlalio.leamos.search.core.models

import java.io.Serializable

data class FilterContent(
        var authors: FilterOption,
        var publisher: FilterOption,
        var categories: FilterOption,
        var language: FilterOption) : Serializable {

    companion object {
        /**
         * Each group gets its own new ArrayList, so clearing one group never empties another.
         */
        fun initEmptyContent(): FilterContent {
            return FilterContent(
                    FilterOption(ArrayList()),
                    FilterOption(ArrayList()),
                    FilterOption(ArrayList()),
                    FilterOption(ArrayList())
            )
        }
    }

    /**
     * Empties the lists in place, keeping the same FilterOption objects, so anyone holding a
     * reference sees the reset.
     */
    fun clean() {
        authors.clean()
        publisher.clean()
        categories.clean()
        language.clean()
    }

}
