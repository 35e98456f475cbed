/*
 * Request body that carries one credential string, sent when authenticating.
 */
package com.talrovel.intercom.api

data class GoogleAuthRequest(val credential: String)
