package com.evlanix.pmapps.data

import android.content.Context
import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.util.PreferenceUtil
import com.google.gson.Gson

/**
 * The route being planned, read from the Route JSON stored under ROUTE_OBJ.
 */
object RouteCredentialUtil {

    fun getRouteObj(context: Context): Route? {
        val json = PreferenceUtil(context).let { it.getPrefObject(it.ROUTE_OBJ) }
        return try {
            Gson().fromJson(json, Route::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A route counts as created once it has a start or an end (the home screen shows it then).
     */
    fun isRouteCreated(context: Context): Boolean {
        val route = getRouteObj(context)
        return route?.startLocation != null || route?.endLocation != null
    }
}
