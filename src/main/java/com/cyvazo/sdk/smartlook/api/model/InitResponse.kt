/*
 * Answer to recording/init; SessionManager's applyInitResponse needs a non-null sid.
 */
package com.cyvazo.sdk.smartlook.api.model

data class InitResponse(val rid: String?, val sid: String?)
