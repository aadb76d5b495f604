/*
 * Request body for a GraphHopper route optimization job, turned into JSON by Gson. The top-level
 * object nests a routing configuration, the services to visit, the vehicles that serve them and
 * the objectives to minimize. Gson reads the private fields by reflection, so no getters are
 * exposed. SerializedName maps camelCase properties to the snake_case keys the API expects.
 */
package com.evlanix.pmapps.model.graphhopper

import com.google.gson.annotations.SerializedName

data class GHRouteOptimizeRequest(
    private val configuration: Configuration,
    private val services: MutableList<Service>,
    private val vehicles: MutableList<Vehicle>,
    private val objectives: MutableList<Objectives>
) {

    data class Vehicle(
        @SerializedName("end_address")
        private val endAddress: EndAddress,
        @SerializedName("start_address")
        private val startAddress: StartAddress,
        @SerializedName("vehicle_id")
        private val vehicleId: String,
        @SerializedName("earliest_start")
        private val departureTime: Int?
    ) {

        /**
         * Start and end addresses share the same fields, and lat and lon default to 0.0 when
         * omitted at construction.
         */
        data class EndAddress(
            private val lat: Double? = 0.0,
            @SerializedName("location_id")
            private val locationId: String? = "",
            private val lon: Double? = 0.0
        )

        data class StartAddress(
            private val lat: Double? = 0.0,
            @SerializedName("location_id")
            private val locationId: String? = "",
            private val lon: Double? = 0.0
        )

    }

    data class Service(
        private val address: Address?,
        private val duration: Int?,
        private val id: String?,
        @SerializedName("priority")
        private val priority: Int?,
        private val name: String?,
        @SerializedName("time_windows")
        private val timeWindows: MutableList<TimeWindow>?
    ) {

        data class Address(
            private val lat: Double? = 0.0,
            @SerializedName("location_id")
            private val locationId: String? = "",
            private val lon: Double? = 0.0
        )

        data class TimeWindow(
            @SerializedName("earliest")
            private val earliest: Long?,
            @SerializedName("latest")
            private val latest: Long?
        )

    }

    data class Configuration(
        private val routing: Routing
    ) {

        data class Routing(
            @SerializedName("calc_points")
            private val calcPoints: Boolean,
            @SerializedName("return_snapped_waypoints")
            private val returnSnappedWayPoints: Boolean
        )
    }

    /**
     * With no arguments this yields the pair min and completion_time.
     */
    data class Objectives(
        @SerializedName("type")
        private val type: String? = "min",
        @SerializedName("value")
        private val value: String? = "completion_time"
    )
}
