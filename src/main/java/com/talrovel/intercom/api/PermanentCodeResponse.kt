/*
 * Permanent-code result: an id and two URL strings, all null unless supplied, plus a success flag.
 */
package com.talrovel.intercom.api

data class PermanentCodeResponse(
    val success: Boolean = false,
    val permanentId: String? = null,
    val qrUrl: String? = null,
    val displayUrl: String? = null
)
