/*
 * Serializable pairing of a numeric id with a display value, one entry within a filter group.
 */
package com.evlalio.leamos.search.core.models

import java.io.Serializable

data class FilterItem(
        val id: Int,
        val value: String) : Serializable
