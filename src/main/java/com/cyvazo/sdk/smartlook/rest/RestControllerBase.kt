package com.cyvazo.sdk.smartlook.rest

import com.cyvazo.sdk.smartlook.analytics.RecordingManager
import com.cyvazo.sdk.smartlook.analytics.SessionManager
import com.cyvazo.sdk.smartlook.api.model.CheckResponse

/**
 * Gives REST controllers the session tracker and the recording collector.
 */
open class RestControllerBase {

    /**
     * The delegate builds the value on first access; each factory must be a no-argument function
     * returning the matching type.
     */
    protected val tracker: SessionManager by lazy(AnalyticsTrackerFactory)

    protected val collector: RecordingManager by lazy(AnalyticsCollectorFactory)

    /**
     * The check response the collector or the tracker's session holds; null before one arrived.
     */
    protected fun checkResponseOf(isRecording: Boolean): CheckResponse? =
            if (isRecording) collector.checkResponse else tracker.session?.checkResponse
}
