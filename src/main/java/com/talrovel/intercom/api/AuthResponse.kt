/*
 * Sign-in result: a success flag, a session token, the user record and an error message, each
 * defaulted to false or null.
 */
package com.talrovel.intercom.api

data class AuthResponse(
    val success: Boolean = false,
    val sessionToken: String? = null,
    val user: UserData? = null,
    val error: String? = null
)
