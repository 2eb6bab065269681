/*
 * Declares the Retrofit POST calls for login and registration, each sending its user object as the
 * request body.
 */
package com.evlalio.leamos.login

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface LoginService {

    @POST("/v1/login?application=leamos")
    fun signIn(@Body user: UserSignIn): Call<SignInResponse>

    @POST("/v1/register?application=leamos")
    fun signUp(@Body user: UserSignUp): Call<SignUpResponse>
}
