/*
 * Describes one catalog item's metadata. Gson @SerializedName annotations map properties to
 * snake_case JSON keys, for example external_id to isbn. isAudiobook classifies the item from its
 * media type or format.
 */
package com.evlalio.leamos.models.hits

import com.google.gson.annotations.SerializedName
import com.evlalio.leamos.models.Category

class Source(
        @field:SerializedName("catalogitem_id")
        val catalogItemId: String,
        @field:SerializedName("catalog_id")
        val catalogId: String,
        val drm: String,
        @field:SerializedName("external_id")
        val isbn: String,
        val title: String,
        val hasEbooks: String,
        @field:SerializedName("media_type")
        val mediaType: String,
        @field:SerializedName("media_format")
        val mediaFormat: String,
        @field:SerializedName("is_sample")
        val isSample: String,
        val extensions: Extensions,
        val duration: String,
        val category: Category?,
        val author: String,
        val review: String
) {
    /**
     * True when mediaType is exactly "audio" or the format is "wma" or "mp3". The comparisons are
     * case-sensitive, so "MP3" yields false.
     */
    val isAudiobook: Boolean
        get() = mediaType == "audio" || mediaFormat == "wma" || mediaFormat == "mp3"
}
