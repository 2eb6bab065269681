/*
 * Playback session details whose properties Gson fills from snake_case JSON fields. Implementing
 * Serializable lets an instance be stored in a Bundle or Intent extra.
 */
package com.evlalio.leamos.audiobook.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SessionResult(
    @SerializedName("license_id") val license: String,
    @SerializedName("session_key") val session: String,
    @SerializedName("audiobook_id") val audiobookId: String,
    @SerializedName("account_id") val accountId: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("delivery_id") val deliveryId: String
): Serializable
