/*
 * Drives the session REST flow. requestInit sends an init request built from SdkPreferences, and
 * the response decides the next step. It may store recording info only, fall back, or apply
 * options and then run a session check and a recording init. requestRecording sends the recording
 * init and hands the returned ids to collector or, after saving them, to tracker, depending on
 * isRecording. Failures go straight to collector.fallback() when recording; otherwise a Runnable
 * posted after a delay sets a fallback SID. checkSession and sendSessionUpdate are each guarded by
 * SdkPreferences flags that their callbacks set or clear.
 */
package com.cyvazo.sdk.smartlook.rest

import android.os.Handler
import com.cyvazo.sdk.smartlook.api.ResponseCallback
import com.cyvazo.sdk.smartlook.api.ResponseCallback.ResponseListener
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitRequest
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.api.model.RecordingInitRequest
import com.cyvazo.sdk.smartlook.api.model.SessionCheckRequest
import com.cyvazo.sdk.smartlook.api.model.SessionUpdateRequest
import com.cyvazo.sdk.smartlook.analytics.Session
import com.cyvazo.sdk.smartlook.analytics.recording.options.RecordingOptionsManager
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import java.util.concurrent.TimeUnit

class SessionRestController : RestControllerBase() {

    companion object {
        private val LOG_TAG = SessionRestController::class.java.simpleName

        /**
         * 4 seconds, that is 4000 ms, between a failed non-recording call and its fallback
         * Runnable.
         */
        private val fallbackDelayMillis = TimeUnit.SECONDS.toMillis(4L)
    }

    /**
     * Built on first use by RestHandlerInitializer, so creating the controller sends nothing and
     * creates no handler.
     */
    private val restHandler by lazy(RestHandlerInitializer)

    fun requestInit(isRecording: Boolean) {
        restHandler.initSession(
                InitRequest(
                        sdkSettingKey = SdkPreferences.getSdkSettingKey(),
                        sdkVid = SdkPreferences.getSdkVid(),
                        customUserId = SdkPreferences.getCustomUserId(),
                        customUserProps = SdkPreferences.getCustomUserProperties()
                )
        ).enqueue(ResponseCallback(object : ResponseListener<CheckResponse> {

            override fun onResponse(responseBody: CheckResponse) {
                // Branch order matters: the first case takes a null vid with recording disallowed,
                // so the second only sees a null vid with recording allowed. Example: vid=null and
                // allowed=false stores info only; vid=null and allowed=true falls back; any
                // non-null vid runs the full apply.
                when {
                    responseBody.vid == null && !(responseBody.isRecordingAllowed) -> applyRecordingInfo(responseBody, isRecording)
                    responseBody.vid == null -> fallbackOnCheckFailure(isRecording)
                    else -> applyRecordingOptions(isRecording, responseBody)
                }
            }

            override fun onFailure() {
                fallbackOnCheckFailure(isRecording)
            }
        }))
    }

    /**
     * Saves the response and options first, then starts the identify check, passes the response to
     * tracker or collector, and finally requests a recording with order "0".
     */
    private fun applyRecordingOptions(isRecording: Boolean, responseBody: CheckResponse) {
        SdkPreferences.saveCheckResponse(responseBody)
        RecordingOptionsManager.setOptions(responseBody.options)

        checkSession()

        if (!isRecording) {
            tracker.applyCheckResponse(responseBody)
        } else {
            collector.applyCheckResponse(responseBody)
        }

        startRecording(isRecording)
    }


    /**
     * Recording failures fall back at once. Non-recording failures are deferred only when tracker
     * has a session that isn't initialized yet; otherwise nothing happens.
     */
    private fun fallbackOnCheckFailure(isRecording: Boolean) {
        Logger.logWarning(-1, LOG_TAG, "Check rest call failed and trying to fallback!")

        when {
            isRecording -> collector.fallback()
            tracker.session != null && !tracker.isInitialized -> scheduleFallback(createCheckFallback())
            else -> {
            }
        }
    }

    private fun createCheckFallback() =
            Runnable {
                // Rechecked after the delay, because tracker may have been initialized by then; in
                // that case the fallback SID is not set.
                if (tracker.session != null && !tracker.isInitialized) {
                    tracker.setFallbackSid("0")
                }
            }

    /**
     * Unlike applyRecordingOptions, this sets no options, starts no session check and sends no
     * recording init.
     */
    private fun applyRecordingInfo(responseBody: CheckResponse, isRecording: Boolean) {
        SdkPreferences.saveCheckResponse(responseBody)

        if (!isRecording) {
            tracker.applyCheckResponse(responseBody)
        } else {
            collector.applyCheckResponse(responseBody)
        }
    }

    fun startRecording(isRecording: Boolean) {
        requestRecording(isRecording, recordOrder = "0")
    }

    /**
     * recordOrder is passed unchanged into the applied init response or into the fallback SID.
     * When no bundle can be built, the method returns without a request.
     */
    fun requestRecording(isRecording: Boolean, recordOrder: String) {
        val initRequestBundle = buildInitBundle(isRecording) ?: return

        restHandler.initRecording(initRequestBundle).enqueue(ResponseCallback(object : ResponseListener<InitResponse> {

            override fun onResponse(responseBody: InitResponse) {
                // Both rid and sid must be present; a response missing either is handled exactly
                // like a network failure.
                if (responseBody.rid != null && responseBody.sid != null) {
                    applyRecordResponse(isRecording, recordOrder, responseBody, initRequestBundle.sid)
                } else {
                    fallbackOnInitFailure(isRecording, recordOrder)
                }
            }

            override fun onFailure() {
                fallbackOnInitFailure(isRecording, recordOrder)
            }
        }))
    }

    private fun applyRecordResponse(isRecording: Boolean, recordOrder: String, responseBody: InitResponse, lastSid: String?) {
        // A differing SID is only logged; the server's SID is still applied below.
        if (lastSid != responseBody.sid) {
            Logger.logWarning(1,
                    LOG_TAG,
                    "Server returned different SID: lastSid=[${lastSid ?: "null"}] newSid=[${responseBody.sid}]")
        }

        when {
            isRecording -> collector.applyInitResponse(responseBody, recordOrder)
            else -> {
                // Only the tracker path persists the init response; buildInitBundle reads it back
                // when tracker.sid is null.
                SdkPreferences.setInitResponse(responseBody)
                tracker.applyInitResponse(responseBody, recordOrder)
            }
        }
    }

    private fun fallbackOnInitFailure(isRecording: Boolean, recordOrder: String) {
        Logger.logWarning(-1, LOG_TAG, "Init rest call failed and trying to fallback!")

        when {
            isRecording -> collector.fallback()
            // Same deferral rule as the check fallback, but the fallback SID becomes recordOrder
            // instead of "0".
            tracker.session != null && !tracker.isInitialized -> scheduleFallback(createInitFallback(recordOrder))
            else -> {
            }
        }
    }

    private fun createInitFallback(recordOrder: String) =
            Runnable {
                if (tracker.session != null && !tracker.isInitialized) {
                    tracker.setFallbackSid(recordOrder)
                }
            }

    /**
     * Returns null if checkResponseOf gives null or the stored vid is null. The `?: return null`
     * inside the constructor call exits this whole function.
     */
    private fun buildInitBundle(isRecording: Boolean): InitRequestBundle? {
        val checkResponse = checkResponseOf(isRecording) ?: return null

        // Without a tracker SID, the SID of the last stored init response is used
        val sid = if (isRecording) {
            collector.sid
        } else {
            tracker.sid ?: SdkPreferences.getInitResponse()?.sid
        }

        return InitRequestBundle(
                initRequest = RecordingInitRequest(
                        sdkSettingKey = SdkPreferences.getSdkSettingKey(),
                        sdkVid = SdkPreferences.getSdkVid() ?: return null,
                        sindex = checkResponse.recording?.writerHost
                ),
                lookup = "find",
                sid = sid
        )
    }


    /**
     * Keeps the SID that was sent, so the response handler can compare it with the SID the server
     * returns.
     */
    data class InitRequestBundle(
            val initRequest: RecordingInitRequest,
            val lookup: String,
            val sid: String?
    )


    fun checkSession() {
        /**
         * Skipped when vid or custom user id is null or empty, when identify is already done, or
         * when the consent api flag isn't exactly true; a null consent counts as not given.
         */
        if (shouldSkipSessionCheck()) return
        restHandler.checkSession(
                SessionCheckRequest(
                        vid = SdkPreferences.getSdkVid()!!,
                        customUserId = SdkPreferences.getCustomUserId(),
                        customUserProps = SdkPreferences.getCustomUserProperties()
                )
        ).enqueue(ResponseCallback(SessionCheckCallback()))
    }

    private fun shouldSkipSessionCheck() =
            SdkPreferences.getSdkVid().isNullOrEmpty() || SdkPreferences.getCustomUserId().isNullOrEmpty() || SdkPreferences.isIdentifyAlreadyDone() || SdkPreferences.getConsent()?.api != true

    fun sendSessionUpdate() {
        val session = tracker.session
        // Sent only while the referrer-update-force flag is set. SessionUpdateCallback clears that
        // flag on success, so a forced update goes out until one succeeds.
        if (shouldSkipSessionUpdate(session)) return
        // The !! cannot throw, because shouldSkipSessionUpdate has already returned for a null
        // session.
        val requestBody = buildSessionRequest(session!!) ?: return
        restHandler.updateSession(requestBody).enqueue(ResponseCallback(SessionUpdateCallback()))
    }

    private fun shouldSkipSessionUpdate(session: Session?) =
            !SdkPreferences.isReferrerUpdateForce() || session == null || session.checkResponse == null

    private fun buildSessionRequest(session: Session): SessionUpdateRequest? {
        val sid = session.sid
        val vid = session.checkResponse.vid
        // An empty sid, or a null or empty vid, yields null and no request is sent.
        return if (sid.isEmpty() || vid.isNullOrEmpty()) {
            null
        } else {
            SessionUpdateRequest(
                    vid = vid,
                    sid = sid,
                    referrerValue = SdkPreferences.getReferrerValue(),
                    categoryId = SdkPreferences.getReferrerSource()
            )
        }
    }

    private fun scheduleFallback(runnable: Runnable) {
        // The no-argument Handler uses the calling thread's Looper and throws if that thread has
        // none.
        Handler().postDelayed(runnable, fallbackDelayMillis)
    }
}
