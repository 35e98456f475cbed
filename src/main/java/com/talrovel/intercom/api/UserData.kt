/*
 * Basic user identity made of id, name and email, all declared as non-null strings with no
 * defaults.
 */
package com.talrovel.intercom.api

data class UserData(
    val id: String,
    val name: String,
    val email: String
)
