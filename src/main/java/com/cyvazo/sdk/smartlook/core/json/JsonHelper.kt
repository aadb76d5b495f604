/*
 * One shared Gson; @JvmStatic lets Java call JsonHelper.getGson() directly.
 */
package com.cyvazo.sdk.smartlook.core.json

import com.google.gson.Gson

object JsonHelper {

    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson
}
