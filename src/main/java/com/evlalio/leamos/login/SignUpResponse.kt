package com.evlalio.leamos.login

import com.google.gson.annotations.SerializedName

/**
 * Answer of POST /v1/register: the new customer, saved as the session's user, and its tokens.
 */
class SignUpResponse(
    val customer: Customer,
    val login: Login
) {
    /**
     * Gson writes it back under the same keys that SessionManager.saveUser reads.
     */
    class Customer(
        val id: String?,
        @SerializedName("customer_id") val customerId: String?,
        val name: String?,
        @SerializedName("given_name") val givenName: String?,
        @SerializedName("family_name") val familyName: String?,
        val email: String
    )
}
