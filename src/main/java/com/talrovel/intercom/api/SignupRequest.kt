/*
 * Request body for creating an account: the display name, email and password.
 */
package com.talrovel.intercom.api

data class SignupRequest(val name: String, val email: String, val password: String)
