package com.evlanix.pmapps.data

import android.content.Context
import com.evlanix.pmapps.model.Route

/**
 * The route being planned, read from the Route JSON stored under ROUTE_OBJ.
 */
object RouteCredentialUtil {

    fun getRouteObj(context: Context): Route? =
        readStoredObject(context, Route::class.java) { it.ROUTE_OBJ }

    /**
     * A route counts as created once it has a start or an end (the home screen shows it then).
     */
    fun isRouteCreated(context: Context): Boolean {
        val route = getRouteObj(context)
        // Null when nothing is stored or the JSON cannot be read, so both checks then fail.
        return route?.startLocation != null || route?.endLocation != null
    }
}
