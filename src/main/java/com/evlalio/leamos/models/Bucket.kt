package com.evlalio.leamos.models

import com.google.gson.annotations.SerializedName

/**
 * One bucket of a search aggregation: a value and how many hits have it.
 */
class Bucket(
    var key: String,
    @SerializedName("doc_count") var docCount: Int
)
