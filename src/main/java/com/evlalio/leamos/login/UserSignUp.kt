package com.evlalio.leamos.login

/**
 * Body of POST /v1/register.
 */
class UserSignUp(
    val name: String,
    val surname: String,
    val email: String,
    val password: String
)
