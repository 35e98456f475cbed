/*
 * Smallest result shape: a success flag that defaults to false, plus an optional error message.
 */
package com.talrovel.intercom.api

data class BasicResponse(val success: Boolean = false, val error: String? = null)
