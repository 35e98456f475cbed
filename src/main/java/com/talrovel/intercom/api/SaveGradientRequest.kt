/*
 * Request body with two colour strings, one for where the gradient starts and one for where it
 * ends.
 */
package com.talrovel.intercom.api

data class SaveGradientRequest(
    val colorStart: String,
    val colorEnd: String
)
