/*
 * Lookup result that holds either a user record or an error message; each defaults to null.
 */
package com.talrovel.intercom.api

data class MeResponse(
    val user: UserData? = null,
    val error: String? = null
)
