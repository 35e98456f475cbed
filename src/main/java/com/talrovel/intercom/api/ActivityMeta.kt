/*
 * Holds one activity entry read from JSON. createdAt stays a raw JsonElement, so it accepts any
 * JSON form of the timestamp. Both audio fields default to null.
 */
package com.talrovel.intercom.api

import com.google.gson.JsonElement

data class ActivityMeta(
    val noteId: String,
    val duration: Int,
    val text: String?,
    val type: String?,
    val createdAt: JsonElement,
    val hasAudio: Boolean,
    val audioData: String? = null,
    val audioMimeType: String? = null
)
