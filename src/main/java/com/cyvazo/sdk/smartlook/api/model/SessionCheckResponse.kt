package com.cyvazo.sdk.smartlook.api.model

/**
 * The server's acknowledgement of a session check or update: a 2xx answer with a body is the
 * success, so the SDK reads none of its fields.
 */
class SessionCheckResponse
