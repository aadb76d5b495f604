/*
 * Reports screen metrics. updateScreenSize caches the real display size once from an activity;
 * before that call, width, height and diagonal fall back to system display metrics. Density, dpi
 * and orientation are read from system resources on every call.
 */
package com.cyvazo.sdk.smartlook.util

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.os.Build

import kotlin.math.hypot

internal object ScreenUtils {

    /**
     * -1 marks a size not yet measured; the getters and the update guard both test for it.
     */
    private var screenWidth: Float = -1F
    private var screenHeight: Float = -1F

    @JvmStatic
    fun updateScreenSize(activity: Activity) {
        // getRealSize needs API 17; on older versions the cache stays at -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
            screenWidth == -1F && screenHeight == -1F
        ) {
            // the real screen size is initialized only once
            Point().apply {
                activity.windowManager.defaultDisplay.getRealSize(this)
                screenWidth = x.toFloat()
                screenHeight = y.toFloat()
            }
        }
    }

    @JvmStatic
    fun getScreenWidth(): Float = screenWidth.takeIf { it != -1F } ?: Resources.getSystem().displayMetrics.widthPixels.toFloat()

    @JvmStatic
    fun getScreenHeight(): Float = screenHeight.takeIf { it != -1F } ?: Resources.getSystem().displayMetrics.heightPixels.toFloat()

    /**
     * Euclidean length in pixels, e.g. 1080 by 1920 gives about 2203.
     */
    @JvmStatic
    fun getScreenDiagonal(): Float = hypot(getScreenWidth(), getScreenHeight())

    @JvmStatic
    fun getXDpi(): Float = Resources.getSystem().displayMetrics.xdpi

    @JvmStatic
    fun getYDpi(): Float = Resources.getSystem().displayMetrics.ydpi

    @JvmStatic
    fun getDensity(): Float = Resources.getSystem().displayMetrics.density

    @JvmStatic
    fun getOrientation(): Int? = when (Resources.getSystem().configuration.orientation) {
        Configuration.ORIENTATION_PORTRAIT -> 0
        Configuration.ORIENTATION_LANDSCAPE -> 1
        else -> null
    }
}
