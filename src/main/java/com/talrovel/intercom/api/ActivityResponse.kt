/*
 * Wraps a list of activities with a success flag and an optional error. When fields are absent,
 * the defaults are false and an empty list.
 */
package com.talrovel.intercom.api

data class ActivityResponse(
    val success: Boolean = false,
    val activities: List<ActivityMeta> = emptyList(),
    val error: String? = null
)
