/*
 * Request body for email sign-in: the email and the password as typed.
 */
package com.talrovel.intercom.api

data class LoginRequest(val email: String, val password: String)
