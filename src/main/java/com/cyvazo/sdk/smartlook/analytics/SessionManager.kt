package com.cyvazo.sdk.smartlook.analytics

import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.util.Logger

/**
 * Tracks the current session: a check response opens it, an init response or a fallback gives it
 * its sid, and from then on it counts as initialized.
 */
class SessionManager {

    var session: Session? = null
        private set

    /**
     * The empty sid a new session starts with reads as null, so isInitialized stays false until a
     * non-empty sid is applied.
     */
    val sid: String?
        get() = session?.sid?.takeIf { it.isNotEmpty() }

    val isInitialized: Boolean
        get() = sid != null

    /**
     * A check response for the same visitor keeps the session and its sid; another visitor's opens
     * a new session without a sid.
     */
    fun applyCheckResponse(checkResponse: CheckResponse) {
        val current = session
        session = if (current != null && current.checkResponse.vid == checkResponse.vid) {
            current.copy(checkResponse = checkResponse)
        } else {
            Session("", checkResponse)
        }
    }

    fun applyInitResponse(initResponse: InitResponse, recordOrder: String) {
        // Throws when the init response carries no sid.
        applySid(initResponse.sid!!, "record $recordOrder")
    }

    fun setFallbackSid(sid: String) {
        applySid(sid, "fallback")
    }

    private fun applySid(sid: String, source: String) {
        // With no session open the sid is dropped and the session stays null, though the log line
        // is still written.
        session = session?.copy(sid = sid)
        Logger.logDebug(1, LOG_TAG, "Session sid=[$sid] from $source")
    }

    companion object {
        private val LOG_TAG = SessionManager::class.java.simpleName
    }
}
