/*
 * Full home payload; each of its four sections is nullable, so callers must handle null.
 */
package com.evlalio.leamos.home.core.models

class NewHomeResponse(
    val collections: ArrayList<CollectionNewHome>?,
    val featuredBooks: ArrayList<NewHomeItem>?,
    val listImages: ArrayList<NewListImageHome>?,
    val map: ArrayList<MapNewHome>?


)
