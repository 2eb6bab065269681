/*
 * Describes one kids item; Gson's SerializedName maps the snake_case JSON keys onto the camelCase
 * fields.
 */
package com.evlalio.leamos.leamoskids

import com.google.gson.annotations.SerializedName

data class Item(
    val id: Long,
    @SerializedName("external_id")
    val externalId: String,
    val order: Long,
    @SerializedName("provider_id")
    val providerId: Long,
    @SerializedName("url_provider")
    val urlProvider: String
)
