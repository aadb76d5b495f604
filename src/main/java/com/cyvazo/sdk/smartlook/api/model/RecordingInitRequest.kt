package com.cyvazo.sdk.smartlook.api.model

/**
 * sindex is the writer host of the check response's recording info.
 */
data class RecordingInitRequest(val sdkSettingKey: String, val sdkVid: String, val sindex: String?)
