/*
 * Response holding a list of licenses and one audiobook, read by Gson.
 */
package com.evlalio.leamos.audiobook.models

import com.google.gson.annotations.SerializedName

class FindAwayResult(
    @SerializedName("licenses") val licenses: ArrayList<FindawayLicenses>,
    val audiobook: Audiobook
)
