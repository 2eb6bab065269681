/*
 * Parses a subscription JSON object into a Subscription whose fields only the companion can set.
 * It also keeps the current one in a shared slot that clear empties.
 */
package com.evlalio.leamos.models

import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Subscription {
    var id: String = ""
        private set
    var status: String = ""
        private set
    var externalStatus: String = ""
        private set
    var plan: SubscriptionPlan? = null
        private set
    var created: Date? = null
        private set
    var authorized: Date? = null
        private set
    var updated: Date? = null
        private set

    companion object {

        private const val JSON_SUBSCRIPTION_ID = "id"
        private const val JSON_SUBSCRIPTION_STATUS = "status"
        private const val JSON_SUBSCRIPTION_EXTERNAL_STATUS = "external_status"
        private const val JSON_SUBSCRIPTION_PLAN = "plan"
        private const val JSON_SUBSCRIPTION_CREATED = "date_created"
        private const val JSON_SUBSCRIPTION_AUTHORIZED = "date_authorized"
        private const val JSON_SUBSCRIPTION_UPDATED = "date_updated"

        /**
         * Dates are parsed with this pattern in the US locale and the default time zone, since
         * SimpleDateFormat uses the default zone unless one is set.
         */
        private val timeFormat = "yyyy-MM-dd HH:mm:ss"

        var current: Subscription? = null

        @JvmStatic
        fun init(obj: JSONObject): Subscription {

            val subscription = Subscription()

            try {
                // Each field is read only when its key is present, so an absent key leaves the
                // default: an empty string for text and null for plan and dates.
                if (obj.has(JSON_SUBSCRIPTION_ID)) subscription.id = obj.getString(JSON_SUBSCRIPTION_ID)
                if (obj.has(JSON_SUBSCRIPTION_STATUS)) subscription.status = obj.getString(JSON_SUBSCRIPTION_STATUS)
                if (obj.has(JSON_SUBSCRIPTION_EXTERNAL_STATUS)) subscription.externalStatus = obj.getString(JSON_SUBSCRIPTION_EXTERNAL_STATUS)
                if (obj.has(JSON_SUBSCRIPTION_PLAN)) subscription.plan = SubscriptionPlan.init(obj.getJSONObject(JSON_SUBSCRIPTION_PLAN))

                val format = SimpleDateFormat(timeFormat, Locale.US)

                var dateStr: String = ""

                // A date that fails to parse is dropped silently, leaving that field null without
                // affecting the other fields.
                if(obj.has(JSON_SUBSCRIPTION_CREATED)) try { dateStr = obj.getString(JSON_SUBSCRIPTION_CREATED); subscription.created = format.parse(dateStr)} catch (e: Exception) {}
                if(obj.has(JSON_SUBSCRIPTION_AUTHORIZED)) try { dateStr = obj.getString(JSON_SUBSCRIPTION_AUTHORIZED); subscription.authorized = format.parse(dateStr)} catch (e: Exception) {}
                if(obj.has(JSON_SUBSCRIPTION_UPDATED)) try { dateStr = obj.getString(JSON_SUBSCRIPTION_UPDATED); subscription.updated = format.parse(dateStr)} catch (e: Exception) {}

            } catch (e: JSONException) {
                // If a read throws, for example because plan holds something other than an object,
                // the fields assigned before it are kept and the rest keep their defaults. A
                // partial Subscription is still returned.
                e.printStackTrace()
            }

            return subscription
        }

        @JvmStatic
        fun clear() {
            current = null
        }
    }
}
