package com.evlalio.leamos.login

/**
 * Body of POST /v1/login.
 */
class UserSignIn(
    val email: String,
    val password: String
)
