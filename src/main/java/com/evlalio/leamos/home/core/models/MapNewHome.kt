/*
 * Home layout entry; the JSON key object is read into objectHome.
 */
package com.evlalio.leamos.home.core.models

import com.google.gson.annotations.SerializedName

class MapNewHome(
    val id: Long,
    val type: String,
    @SerializedName("object")
    val objectHome: String,


    )
