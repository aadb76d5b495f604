package com.cyvazo.sdk.smartlook.analytics.recording.options

import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.util.SdkPreferences

/**
 * Stores the video options of the last check response; a missing value keeps the stored one.
 */
object RecordingOptionsManager {

    fun setOptions(options: CheckResponse.SdkOptions?) {
        // A null options object stores nothing at all.
        options ?: return
        options.fps?.let { SdkPreferences.setLastCheckFramerate(it) }
        options.bitrate?.let { SdkPreferences.setLastCheckBitrate(it) }
        options.maxVideoHeight?.let { SdkPreferences.setLastCheckMaxVideoHeight(it) }
    }
}
