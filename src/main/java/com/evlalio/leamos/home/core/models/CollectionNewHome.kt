/*
 * One home collection with styling and a list of mixed NewHomeItem entries; the JSON keys
 * fontcolor and headerImage fill fontColor and header.
 */
package com.evlalio.leamos.home.core.models

import com.google.gson.annotations.SerializedName

class CollectionNewHome(
    val id: Long,
    val title: String,
    val description: String,
    val background: String,
    @SerializedName("fontcolor")
    val fontColor: String,
    val items: ArrayList<NewHomeItem>,
    val image: String,
    @SerializedName("headerImage")
    val header: String

)
