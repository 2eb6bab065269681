/*
 * Video entry in the home feed. The JSON keys JWtoken, synopsis and cover fill token, description
 * and image, and character is a field outside NewHomeItem.
 */
package com.evlalio.leamos.home.core.models

import com.google.gson.annotations.SerializedName

class VideoItem(
    override val id: Any,
    @SerializedName("JWtoken")
    val token: String,
    override val title: String,
    override val author: String,
    val character: String,
    @SerializedName("synopsis")
    override var description: String,
    @SerializedName("cover")
    override val image: String,
    override val type: String
) : NewHomeItem
