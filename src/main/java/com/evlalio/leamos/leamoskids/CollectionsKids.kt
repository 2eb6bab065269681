/*
 * Wraps the list of kids collections under one collections field.
 */
package com.evlalio.leamos.leamoskids

data class CollectionsKids(
    val collections: ArrayList<CollectionKids>
)
