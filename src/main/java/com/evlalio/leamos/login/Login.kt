/*
 * Holds the two tokens of a login response, mapped by Gson from access_token and id_token.
 */
package com.evlalio.leamos.login

import com.google.gson.annotations.SerializedName

class Login(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("id_token") val idToken: String
)
