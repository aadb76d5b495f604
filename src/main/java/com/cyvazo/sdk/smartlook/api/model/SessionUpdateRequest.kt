/*
 * Body of POST session/update, naming the visitor and session it updates.
 */
package com.cyvazo.sdk.smartlook.api.model

data class SessionUpdateRequest(val vid: String, val sid: String, val referrerValue: String?, val categoryId: String?)
