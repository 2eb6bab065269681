/*
 * License record with its own id and a content id.
 */
package com.evlalio.leamos.audiobook.models

import com.google.gson.annotations.SerializedName

class FindawayLicenses(
    val id: String,
    @SerializedName("content_id") val contentId: String
)
