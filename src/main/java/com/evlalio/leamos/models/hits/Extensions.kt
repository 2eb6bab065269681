/*
 * Holds the cover, thumbnail and sample strings that belong to a Source.
 */
package com.evlalio.leamos.models.hits

class Extensions(
        val cover: String,
        val thumbnail: String,
        val sample: String
)
