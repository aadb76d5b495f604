/*
 * Width and height pair that SdkPreferences stores and returns unchanged.
 */
package com.cyvazo.sdk.smartlook.analytics.video.model

data class VideoSize(val width: Int, val height: Int)
