/*
 * Builds a subscription status record from a JSON response by reading the top-level success and
 * error fields, then the optional nested "payload" and "friendly" objects. Each field keeps its
 * default when its key is absent. The companion's `current` can hold one shared instance until
 * `clear()` sets it back to null.
 */
package com.evlalio.leamos.models

import org.json.JSONException
import org.json.JSONObject

class SubscriptionMetadata {
    var isSuccessful = false
    var errorMessage = ""
    var autoRenewing = true
    /**
     * Remains -1 whenever there is no payload or the payload lacks paymentState;
     * acknowledgementState follows the same rule.
     */
    var paymentState = -1
    var orderId = ""
    var acknowledgementState: Int = -1
    var expirationDate = ""

    companion object {
        const val JSON_SUBSCRIPTION_IS_SUCCESSFUL = "isSuccessful"
        const val JSON_SUBSCRIPTION_ERROR_MSG = "errorMessage"
        const val JSON_SUBSCRIPTION_PAYLOAD = "payload"

        const val JSON_SUBSCRIPTION_AUTORENEW = "autoRenewing"
        const val JSON_SUBSCRIPTION_PAYMENT_STATE = "paymentState"
        const val JSON_SUBSCRIPTION_ORDER_ID = "orderId"
        const val JSON_SUBSCRIPTION_ACKNOWLEDGE = "acknowledgementState"

        const val JSON_SUBSCRIPTION_FRIENDLY = "friendly"
        const val JSON_SUBSCRIPTION_EXPIRATION_DATE = "expirationDate"

        @JvmStatic
        fun init(obj: JSONObject): SubscriptionMetadata {
            val metadata = SubscriptionMetadata()
            try {
                // Keys are read one after another, so a JSONException (for example "isSuccessful":
                // 5) stops parsing at that field. Fields set before it keep their values, later
                // ones keep their defaults, and the partly filled object is still returned.
                if (obj.has(JSON_SUBSCRIPTION_IS_SUCCESSFUL)) metadata.isSuccessful = obj.getBoolean(JSON_SUBSCRIPTION_IS_SUCCESSFUL)
                if (obj.has(JSON_SUBSCRIPTION_ERROR_MSG)) metadata.errorMessage = obj.getString(JSON_SUBSCRIPTION_ERROR_MSG)

                // If "payload" exists but is not an object, getJSONObject throws, and every
                // payload and friendly field stays at its default.
                if (obj.has(JSON_SUBSCRIPTION_PAYLOAD)) {
                    val objPayload = obj.getJSONObject(JSON_SUBSCRIPTION_PAYLOAD)
                    if (objPayload.has(JSON_SUBSCRIPTION_AUTORENEW)) metadata.autoRenewing = objPayload.getBoolean(JSON_SUBSCRIPTION_AUTORENEW)
                    if (objPayload.has(JSON_SUBSCRIPTION_PAYMENT_STATE)) metadata.paymentState = objPayload.getInt(JSON_SUBSCRIPTION_PAYMENT_STATE)
                    if (objPayload.has(JSON_SUBSCRIPTION_ORDER_ID)) metadata.orderId = objPayload.getString(JSON_SUBSCRIPTION_ORDER_ID)
                    if (objPayload.has(JSON_SUBSCRIPTION_ACKNOWLEDGE)) metadata.acknowledgementState = objPayload.getInt(JSON_SUBSCRIPTION_ACKNOWLEDGE)
                }

                if (obj.has(JSON_SUBSCRIPTION_FRIENDLY)) {
                    val objFriendly = obj.getJSONObject(JSON_SUBSCRIPTION_FRIENDLY)
                    // The expiration date is stored as the raw string and is not parsed as a date
                    // here.
                    if (objFriendly.has(JSON_SUBSCRIPTION_EXPIRATION_DATE)) metadata.expirationDate = objFriendly.getString(JSON_SUBSCRIPTION_EXPIRATION_DATE)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return metadata
        }

        /**
         * Lives in the companion, so it is shared process-wide; within this class it is only ever
         * reset, by clear().
         */
        var current: SubscriptionMetadata? = null

        @JvmStatic
        fun clear() {
            current = null
        }
    }
}
