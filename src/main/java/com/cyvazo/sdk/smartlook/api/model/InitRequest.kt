/*
 * Body of POST session/init, which is answered with a CheckResponse.
 */
package com.cyvazo.sdk.smartlook.api.model

data class InitRequest(
        val sdkSettingKey: String,
        val sdkVid: String?,
        val customUserId: String?,
        val customUserProps: String?
)
