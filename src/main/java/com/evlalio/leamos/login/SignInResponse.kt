/*
 * Gson model of a sign-in reply, mapping the snake_case token keys onto properties beside a
 * message, a customer and a nested login.
 */
package com.evlalio.leamos.login

import com.google.gson.annotations.SerializedName

class SignInResponse(
        @SerializedName("access_token")
        val accessToken: String,
        @SerializedName("id_token")
        val idToken: String,
        val message: String,
        val customer: String,
        val login: Login
)
