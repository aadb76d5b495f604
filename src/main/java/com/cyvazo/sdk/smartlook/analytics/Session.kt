package com.cyvazo.sdk.smartlook.analytics

import com.cyvazo.sdk.smartlook.api.model.CheckResponse

/**
 * A visitor's session: the check response that opened it and its sid ("" until the server or a
 * fallback gives one).
 */
data class Session(val sid: String, val checkResponse: CheckResponse)
