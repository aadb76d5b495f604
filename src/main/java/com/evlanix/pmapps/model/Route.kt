/*
 * Models a planned route: a name, a start point with departure time, an end point with finish
 * time, and a list of stops with coordinates.
 */
package com.evlanix.pmapps.model

data class Route(
        var routeName: String?,
        private val creationDate: String?,
        val startLocation: StartLocation?,
        val endLocation: EndLocation?,
        val stopsList: ArrayList<Stop>?
) {

    /**
     * Every field has a default, so a Stop can be built with no arguments: priority 10, duration
     * 1, times 0 and coordinates 0.0.
     */
    data class Stop(
            val name: String? = "",
            val nickName: String? = "",
            val priority: Int? = 10,
            val duration: Int? = 1,
            val arriveBetween: String? = "",
            val andTime: String? = "",
            val fromTime: Long? = 0,
            val toTime: Long? = 0,
            val lat: Double? = 0.0,
            val long: Double? = 0.0
    )

    /**
     * Departure time is held both as text and as a timestamp, and only these two can change after
     * construction.
     */
    data class StartLocation(
            val name: String?,
            var departTime: String?,
            var departTimeStamp: Long?,
            val lat: Double?,
            val long: Double?
    )
    data class EndLocation(
            val name: String?,
            var finishTime: String?,
            var finishTimeStamp: Long?,
            val lat: Double?,
            val long: Double?
    )

}
