/*
 * One image entry inside a list-image block, with its own styling and type; the JSON keys
 * headerImage and fontcolor fill header and fontColor.
 */
package com.evlalio.leamos.home.core.models

import com.google.gson.annotations.SerializedName

class NewHomeItemListImage(
        val id: Long,
        val title: String,
        val image: String,
        @SerializedName("headerImage")
        val header: String,
        val description: String,
        val background: String,
        @SerializedName("fontcolor")
        val fontColor: String,
        val type: String,
)
