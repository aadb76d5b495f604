package com.cyvazo.sdk.smartlook.rest

import com.cyvazo.sdk.smartlook.api.ResponseCallback.ResponseListener
import com.cyvazo.sdk.smartlook.api.model.SessionCheckResponse
import com.cyvazo.sdk.smartlook.util.SdkPreferences

class SessionCheckCallback : ResponseListener<SessionCheckResponse> {

    /**
     * A successful check marks identify as done, and shouldSkipSessionCheck then skips later
     * checkSession calls.
     */
    override fun onResponse(responseBody: SessionCheckResponse) {
        SdkPreferences.setIdentifyAlreadyDone(true)
        SdkPreferences.setIdentifySent(true)
    }

    /**
     * On failure the flags stay unset, so a later checkSession retries.
     */
    override fun onFailure() {}
}
