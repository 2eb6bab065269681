/*
 * Parses one subscription plan offering from JSON into four string fields. The title, price and
 * currency keys are required, while free_trial_days is optional and stays an empty string when
 * missing.
 */
package com.evlalio.leamos.models

import org.json.JSONException
import org.json.JSONObject

class SubscriptionPlan {
    var title: String = ""
    var price: String = ""
    var currency: String = ""
    var freeTrialDays: String = ""

    companion object {
        private const val JSON_SUBSCRIPTION_TYPE_TITLE = "title"
        private const val JSON_SUBSCRIPTION_TYPE_PRICE = "price"
        private const val JSON_SUBSCRIPTION_TYPE_CURRENCY = "currency"
        private const val JSON_SUBSCRIPTION_TYPE_FREE_TRUAL_DAYS = "free_trial_days"

        @JvmStatic
        fun init(obj: JSONObject): SubscriptionPlan {
            val plan = SubscriptionPlan()
            try {
                // The required keys are read in order, so a missing "price" throws after title is
                // set. That leaves price, currency and freeTrialDays empty in the plan that is
                // still returned.
                plan.title = obj.getString(JSON_SUBSCRIPTION_TYPE_TITLE)
                plan.price = obj.getString(JSON_SUBSCRIPTION_TYPE_PRICE)
                plan.currency = obj.getString(JSON_SUBSCRIPTION_TYPE_CURRENCY)

                if (obj.has(JSON_SUBSCRIPTION_TYPE_FREE_TRUAL_DAYS)) plan.freeTrialDays = obj.getString(JSON_SUBSCRIPTION_TYPE_FREE_TRUAL_DAYS)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return plan
        }
    }
}
