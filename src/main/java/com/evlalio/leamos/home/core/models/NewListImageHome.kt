/*
 * A styled home block that holds NewHomeItemListImage entries; the JSON keys fontcolor and
 * fontsize fill fontColor and the integer fontSize.
 */
package com.evlalio.leamos.home.core.models

import com.google.gson.annotations.SerializedName

class NewListImageHome(
        val id: Long,
        val title: String,
        val description: String,
        val background: String,
        @SerializedName("fontcolor")
        val fontColor: String,
        @SerializedName("fontsize")
        val fontSize: Int,
        val collections: ArrayList<NewHomeItemListImage>,
        val image: String,
)
