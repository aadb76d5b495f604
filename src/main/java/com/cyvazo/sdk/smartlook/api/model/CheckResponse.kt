package com.cyvazo.sdk.smartlook.api.model

/**
 * The server's answer to a session init: the visitor id, whether recording is allowed, where
 * recordings go, the video options and the consent.
 */
data class CheckResponse(
        val ok: Boolean,
        val vid: String?,
        val isRecordingAllowed: Boolean,
        val analytics: AnalyticsSettings?,
        val recording: RecordingInfo?,
        val options: SdkOptions?,
        val consent: ApiStatus
) {

    /**
     * Has no fields; only whether a response carried it is kept.
     */
    class AnalyticsSettings

    data class RecordingInfo(val writerHost: String?)

    /**
     * Each null option leaves the stored value in place when RecordingOptionsManager saves them.
     */
    data class SdkOptions(val fps: Int?, val bitrate: Int?, val maxVideoHeight: Int?)

    data class ApiStatus(val api: Boolean)
}
