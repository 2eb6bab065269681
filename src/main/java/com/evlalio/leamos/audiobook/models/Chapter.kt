/*
 * Chapter entry, where Gson maps the chapter_number and part_number JSON fields onto these
 * properties.
 */
package com.evlalio.leamos.audiobook.models

import com.google.gson.annotations.SerializedName

data class Chapter(
    @SerializedName("chapter_number") val chapter: Long,
    @SerializedName("part_number") val part: Long,
    val duration: Long
)
