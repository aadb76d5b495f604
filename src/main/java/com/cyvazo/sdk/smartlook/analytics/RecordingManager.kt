package com.cyvazo.sdk.smartlook.analytics

import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.util.Logger

/**
 * Holds the recording's check response and the sid the server gave it. A fallback stops the
 * recording: both are dropped, so no recording init is sent until a new check response arrives.
 */
class RecordingManager {

    var checkResponse: CheckResponse? = null
        private set

    var sid: String? = null
        private set

    fun applyCheckResponse(checkResponse: CheckResponse) {
        this.checkResponse = checkResponse
    }

    /**
     * A response without a sid leaves sid null; recordOrder goes only into the log line.
     */
    fun applyInitResponse(initResponse: InitResponse, recordOrder: String) {
        sid = initResponse.sid
        Logger.logDebug(1, LOG_TAG, "Recording sid=[$sid] rid=[${initResponse.rid}] record=[$recordOrder]")
    }

    fun fallback() {
        // Cleared together, so a stale check response is never paired with a new sid.
        checkResponse = null
        sid = null
        Logger.logWarning(1, LOG_TAG, "Recording stopped")
    }

    companion object {
        private val LOG_TAG = RecordingManager::class.java.simpleName
    }
}
