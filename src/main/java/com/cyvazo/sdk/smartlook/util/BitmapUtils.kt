/*
 * Creates a bitmap of the given size in ARGB_8888 format and fills every pixel with one color.
 */
package com.cyvazo.sdk.smartlook.util

import android.graphics.Bitmap

import androidx.annotation.ColorInt

internal object BitmapUtils {

    fun createColoredBitmap(width: Int, height: Int, @ColorInt color: Int): Bitmap {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(color)
        }
    }
}
