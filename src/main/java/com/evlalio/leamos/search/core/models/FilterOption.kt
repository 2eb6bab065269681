/*
 * Serializable wrapper around a mutable list of filter items that can be emptied in place.
 */
package com.evlalio.leamos.search.core.models

import java.io.Serializable

 data class FilterOption(
        var list: MutableList<FilterItem>) : Serializable {

    fun clean() {
        this.list.clear()
    }

}
