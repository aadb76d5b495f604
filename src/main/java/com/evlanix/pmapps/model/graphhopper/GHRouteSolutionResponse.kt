/*
 * Models a JSON route-solution response for Gson. The top-level object holds status fields, an
 * optional error message with hints, and a Solution. The Solution's routes list Activity stops and
 * Point geometry, and its Unassigned part pairs stop ids with reasons. Each property is bound to
 * its JSON key by @SerializedName, so a property can be renamed freely but changing a key string
 * breaks parsing. Other code can read only the non-private properties, yet the private ones are
 * still filled and still take part in data-class equals, hashCode, toString and copy. Activity
 * alone can also travel through an Android Parcel, using its hand-written Creator.
 */
package com.evlanix.pmapps.model.graphhopper

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * Gson uses. Any key absent from the JSON therefore keeps its default of null or 0 instead of
 * being left unset.
 */
data class GHRouteSolutionResponse (
        @SerializedName("copyrights")
        private var copyrights: List<String>? = null,
        @SerializedName("job_id")
        private var jobId: String? = null,
        @SerializedName("processing_time")
        private var processingTime: Int = 0,
        @SerializedName("solution")
        var solution: Solution? = null,
        @SerializedName("status")
        private var status: String? = null,
        @SerializedName("waiting_time_in_queue")
        private var waitingTimeInQueue: Int = 0,
        @SerializedName("message")
        private var message: String? = null,
        @SerializedName("hints")
        var hints: ArrayList<Hint>? = null
) {
        /**
         * The empty-string defaults apply only to keys missing from the JSON, while an explicit
         * JSON null still sets the field to null. As a plain class rather than a data class, two
         * Hints with the same text are not equal, and toString shows no field values.
         */
        class Hint(
                @SerializedName("message")
                val message: String? = "",
                @SerializedName("details")
                private val details: String? = ""
        )

        /**
         * The summary figures of the whole plan are private Ints, so callers reach only routes and
         * unassigned. A JSON number with a fractional part cannot be read into an Int field and
         * makes Gson fail the whole parse.
         */
        data class Solution(
                @SerializedName("completion_time")
                private var completionTime: Int = 0,
                @SerializedName("costs")
                private var costs: Int = 0,
                @SerializedName("distance")
                private var distance: Int = 0,
                @SerializedName("max_operation_time")
                private var maxOperationTime: Int = 0,
                @SerializedName("no_unassigned")
                private var noUnassigned: Int = 0,
                @SerializedName("no_vehicles")
                private var noVehicles: Int = 0,
                @SerializedName("preparation_time")
                private var preparationTime: Int = 0,
                @SerializedName("routes")
                var routes: ArrayList<Route>? = null,
                @SerializedName("service_duration")
                private var serviceDuration: Int = 0,
                @SerializedName("time")
                private var time: Int = 0,
                @SerializedName("transport_time")
                private var transportTime: Int = 0,
                @SerializedName("unassigned")
                var unassigned: Unassigned? = null,
                @SerializedName("waiting_time")
                private var waitingTime: Int = 0
        ) {
                // activities is the ordered list of stops and points holds the route geometry.
                // Either list stays null when its key is missing, so callers must check before
                // iterating.
                data class Route(
                        @SerializedName("activities")
                        var activities: ArrayList<Activity>? = null,
                        @SerializedName("completion_time")
                        private var completionTime: Int = 0,
                        @SerializedName("distance")
                        private var distance: Int = 0,
                        @SerializedName("points")
                        var points: ArrayList<Point>? = null,
                        @SerializedName("preparation_time")
                        private var preparationTime: Int = 0,
                        @SerializedName("service_duration")
                        private var serviceDuration: Int = 0,
                        @SerializedName("transport_time")
                        private var transportTime: Int = 0,
                        @SerializedName("vehicle_id")
                        private var vehicleId: String? = null,
                        @SerializedName("waiting_time")
                        private var waitingTime: Int = 0
                ) {
                        /**
                         * No parameter has a default, so there is no no-argument constructor, and
                         * Gson builds instances without running the constructor. Kotlin's non-null
                         * checks then never run, and a key missing from the JSON leaves even a
                         * non-null field such as id or address null.
                         */
                        data class Activity constructor(
                                val address: Address,
                                @SerializedName("arr_date_time")
                                private val arrDateTime: Any?,
                                @SerializedName("arr_time")
                                val arrTime: Int,
                                @SerializedName("distance")
                                val distance: Int,
                                @SerializedName("driving_time")
                                val drivingTime: Int,
                                @SerializedName("end_date_time")
                                private val endDateTime: Any?,
                                @SerializedName("end_time")
                                val endTime: Int,
                                @SerializedName("id")
                                val id: String,
                                @SerializedName("load_after")
                                private val loadAfter: ArrayList<Int>,
                                @SerializedName("load_before")
                                private val loadBefore: ArrayList<Int>,
                                @SerializedName("location_id")
                                val locationId: String,
                                @SerializedName("preparation_time")
                                private val preparationTime: Int,
                                @SerializedName("type")
                                val type: String,
                                @SerializedName("waiting_time")
                                val waitingTime: Int
                        ) : Parcelable {

                                // Zero means the parcel carries no file descriptors.
                                override fun describeContents(): Int {
                                        return 0
                                }

                                // The write order here is the contract with createFromParcel,
                                // which reads the same fields in the same order. Adding, removing
                                // or reordering a field needs the same change in both places, or
                                // every later value is read from the wrong slot.
                                override fun writeToParcel(dest: Parcel, flags: Int) {
                                        // Address goes through Java serialization, which is why
                                        // Address implements Serializable.
                                        dest.writeSerializable(address)
                                        // writeValue stores a type tag before the value so
                                        // readValue can rebuild it. It accepts only types Parcel
                                        // knows, such as null, String, boxed numbers, List and
                                        // Map, which covers what Gson puts into an Any field.
                                        dest.writeValue(arrDateTime)
                                        dest.writeInt(arrTime)
                                        dest.writeInt(distance)
                                        dest.writeInt(drivingTime)
                                        dest.writeValue(endDateTime)
                                        dest.writeInt(endTime)
                                        dest.writeString(id)
                                        // Each list is written as its length followed by its
                                        // items. For a loadAfter of [2, 5] the parcel gets 2, 2,
                                        // 5, and the reader uses the first number to know how many
                                        // items follow.
                                        dest.writeInt(loadAfter.size)
                                        for (item in loadAfter) {
                                                dest.writeInt(item)
                                        }
                                        dest.writeInt(loadBefore.size)
                                        for (item in loadBefore) {
                                                dest.writeInt(item)
                                        }
                                        dest.writeString(locationId)
                                        dest.writeInt(preparationTime)
                                        dest.writeString(type)
                                        dest.writeInt(waitingTime)
                                }

                                companion object {
                                        @JvmField
                                        val CREATOR: Parcelable.Creator<Activity> = Creator()
                                }

                                class Creator : Parcelable.Creator<Activity> {
                                        override fun createFromParcel(source: Parcel): Activity {
                                                // The address is read first because it was written
                                                // first. Kotlin then evaluates the constructor
                                                // arguments left to right, so each read lines up
                                                // with the write at the same position.
                                                val address = source.readSerializable() as Address
                                                // The !! on each readString throws if a null string
                                                // was written, so id, locationId and type must be
                                                // non-null whenever an Activity is parceled.
                                                return Activity(
                                                        address,
                                                        source.readValue(Any::class.java.classLoader),
                                                        source.readInt(),
                                                        source.readInt(),
                                                        source.readInt(),
                                                        source.readValue(Any::class.java.classLoader),
                                                        source.readInt(),
                                                        source.readString()!!,
                                                        source.readInt().let { count ->
                                                                ArrayList<Int>(count).apply {
                                                                        // ArrayList(count) only presizes the capacity, and
                                                                        // repeat adds exactly count ints. A count of zero
                                                                        // yields an empty list.
                                                                        repeat(count) {
                                                                                add(source.readInt())
                                                                        }
                                                                }
                                                        },
                                                        source.readInt().let { count ->
                                                                ArrayList<Int>(count).apply {
                                                                        // loadBefore is rebuilt with the same
                                                                        // length-then-items scheme and must be read after
                                                                        // loadAfter, since that is the order writeToParcel
                                                                        // used.
                                                                        repeat(count) {
                                                                                add(source.readInt())
                                                                        }
                                                                }
                                                        },
                                                        source.readString()!!,
                                                        source.readInt(),
                                                        source.readString()!!,
                                                        source.readInt()
                                                )
                                        }

                                        /**
                                         * This is the framework hook for typed arrays of this
                                         * Parcelable: every slot starts null and is filled by the
                                         * caller.
                                         */
                                        override fun newArray(size: Int): Array<Activity?> {
                                                return arrayOfNulls(size)
                                        }

                                }

                                // lat and lon default to 0.0 when their keys are missing, so a
                                // real 0.0 cannot be told apart from an absent value. The class
                                // and all its fields must stay serializable because writeToParcel
                                // stores it with writeSerializable.
                                data class Address(
                                        @SerializedName("lat")
                                        var lat: Double = 0.0,
                                        @SerializedName("location_id")
                                        var locationId: String? = null,
                                        @SerializedName("lon")
                                        var lon: Double = 0.0
                                ) : Serializable
                        }

                        /**
                         * coordinates is typed Any, so Gson fills it with whatever the JSON holds:
                         * numbers arrive as Double and nested arrays as lists. Callers must cast
                         * each entry before use.
                         */
                        data class Point(
                                @SerializedName("coordinates")
                                var coordinates: ArrayList<Any>? = null,
                                @SerializedName("type")
                                private var type: String? = null
                        )

                }

                // Only details is readable from outside; breaks, services and shipments are kept
                // as untyped lists that Gson fills with raw maps, lists, strings or doubles.
                data class Unassigned(
                        @SerializedName("breaks")
                        private var breaks: ArrayList<Any>? = null,
                        @SerializedName("details")
                        var details: ArrayList<UnAssignedStop>? = null,
                        @SerializedName("services")
                        private var services: ArrayList<Any>? = null,
                        @SerializedName("shipments")
                        private var shipments: ArrayList<Any>? = null
                ) {
                        /**
                         * Each entry pairs a stop id with a reason string, and either may be null
                         * when its key is missing. As a plain class, it compares by identity, not
                         * by these values.
                         */
                        class UnAssignedStop(
                                @SerializedName("id")
                                var id: String? = null,
                                @SerializedName("reason")
                                var reason: String? = null
                        )
                }


        }
}
