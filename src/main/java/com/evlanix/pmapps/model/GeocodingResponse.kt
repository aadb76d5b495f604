/*
 * Mirrors a nested JSON geocoding reply for Gson, which fills each field by its @SerializedName
 * key. Only the path results → formattedAddress and results → geometry → location → lat/lng is
 * public, and every other field is private, so callers can read an address and its coordinates and
 * nothing else.
 */
package com.evlanix.pmapps.model

import com.google.gson.annotations.SerializedName

/**
 * results may be null or empty, so callers must check before taking an entry.
 */
data class GeocodingResponse(
    @SerializedName("results") val results: List<Result>?,
    @SerializedName("status") private val status: String?
) {
    /**
     * Address components, place id, plus code and types are parsed but kept private.
     */
    data class Result(
        @SerializedName("address_components") private val addressComponents: List<Any>?,
        @SerializedName("formatted_address") val formattedAddress: String?,
        @SerializedName("geometry") val geometry: Geometry?,
        @SerializedName("place_id") private val placeId: String?,
        @SerializedName("plus_code") private val plusCode: PlusCode?,
        @SerializedName("types") private val types: List<String>?
    ) {
        data class Geometry(
            @SerializedName("location") val location: Location?,
            @SerializedName("location_type") private val locationType: String?,
            @SerializedName("viewport") private val viewport: Viewport?
        ) {
            /**
             * lat and lng are non-null Double; Gson leaves a missing key at 0.0 rather than
             * failing.
             */
            data class Location(
                @SerializedName("lat") val lat: Double,
                @SerializedName("lng") val lng: Double
            )

            /**
             * Viewport corners are private, so only Location coordinates leave this class.
             */
            data class Viewport(
                @SerializedName("northeast") private val northeast: Northeast?,
                @SerializedName("southwest") private val southwest: Southwest?
            ) {
                data class Northeast(
                    @SerializedName("lat") private val lat: Double,
                    @SerializedName("lng") private val lng: Double
                )

                data class Southwest(
                    @SerializedName("lat") private val lat: Double,
                    @SerializedName("lng") private val lng: Double
                )
            }
        }

        data class PlusCode(
            @SerializedName("compound_code") private val compoundCode: String?,
            @SerializedName("global_code") private val globalCode: String?
        )
    }
}
