/*
 * Holds one titled collection of kids items, identified by id.
 */
package com.evlalio.leamos.leamoskids

data class CollectionKids(
    val id: Long,
    val title: String,
    val items: ArrayList<Item>
)
