/*
 * Body of POST session/check; the SDK reads no field of its answer.
 */
package com.cyvazo.sdk.smartlook.api.model

data class SessionCheckRequest(val vid: String, val customUserId: String?, val customUserProps: String?)
