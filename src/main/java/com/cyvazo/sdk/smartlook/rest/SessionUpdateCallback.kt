/*
 * Clears the referrer-update-force flag after a successful session update, so sendSessionUpdate
 * stops sending; a failure leaves the flag set for later attempts.
 */
package com.cyvazo.sdk.smartlook.rest

import com.cyvazo.sdk.smartlook.api.ResponseCallback.ResponseListener
import com.cyvazo.sdk.smartlook.api.model.SessionCheckResponse
import com.cyvazo.sdk.smartlook.util.SdkPreferences

class SessionUpdateCallback : ResponseListener<SessionCheckResponse> {

    override fun onResponse(responseBody: SessionCheckResponse) {
        SdkPreferences.setReferrerUpdateForce(false)
    }

    override fun onFailure() {}
}
