/*
 * Both managers are built once, when the object is first used, and every caller gets the same two
 * instances and shares their state.
 */
package com.cyvazo.sdk.smartlook.core.locator

import com.cyvazo.sdk.smartlook.analytics.RecordingManager
import com.cyvazo.sdk.smartlook.analytics.SessionManager

/**
 * Holds the SDK's single session manager and recording manager.
 */
internal object ServiceLocator {

    private val sessionManager = SessionManager()
    private val recordingManager = RecordingManager()

    fun getSessionManager(): SessionManager = sessionManager

    fun getRecordingManager(): RecordingManager = recordingManager
}
