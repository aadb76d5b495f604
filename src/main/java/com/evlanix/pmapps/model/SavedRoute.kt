/*
 * Maps a saved-routes response: a result code plus a list of saved routes, each with a name, id,
 * date and its places, with keys bound by Gson.
 */
package com.evlanix.pmapps.model

import com.google.gson.annotations.SerializedName

class SavedRoute {
    @SerializedName("data")
    val data: ArrayList<Data>? = null

    /**
     * Stays 0 when the key is absent from the JSON.
     */
    @SerializedName("rc")
    val rc: Int = 0

    /**
     * Only routeName is non-null, defaulting to empty; tsinsert has no SerializedName, so it binds
     * to a key of its own name.
     */
    data class Data (
            @SerializedName("fecha")
            val date: String? = null,
            @SerializedName("nombreRuta")
            var routeName: String = "",
            @SerializedName("opcionesRuta")
            private val routeOption: String? = null,
            @SerializedName("ruta")
            val routes: ArrayList<Route>? = null,
            @SerializedName("rutaId")
            val routeId: String? = null,
            @SerializedName("tiempoEspera")
            private val standByTime: String? = null,
            val tsinsert: String? = null
    ) {
        /**
         * This nested Route is separate from the top-level Route model, and its coordinates arrive
         * as strings rather than doubles.
         */
        data class Route (
                @SerializedName("addr")
                val address: String? = null,
                @SerializedName("lat")
                val lat: String? = null,
                @SerializedName("lng")
                val lng: String? = null,
                val nickname: String? = null
        )
    }
}
