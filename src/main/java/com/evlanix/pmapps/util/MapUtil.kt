/*
 * Helpers for a Google Map and its markers. animateMap and createMarker do nothing when the map or
 * either coordinate is null. animateMap also turns on the my-location layer, drops a marker and
 * recentres the camera. preparePolylinePoints turns a bracketed "lon,lat" value into a LatLng, and
 * createCustomMarker renders the custom marker layout into a bitmap.
 */
package com.evlanix.pmapps.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.evlanix.pmapps.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

object MapUtil {

    /**
     * The lint suppression covers isMyLocationEnabled, which needs location permission granted
     * beforehand by the caller.
     */
    @SuppressLint("MissingPermission")
    internal fun animateMap(
        map: GoogleMap?,
        latitude: Double?,
        longitude: Double?
    ) {
        if (map != null && latitude != null && longitude != null) {
            map.isMyLocationEnabled = true
            val currentLatlng = LatLng(latitude, longitude)
            // The camera looks at the point from zoom 13 with a 30-degree tilt and north up.
            val cameraPosition = CameraPosition.Builder()
                .target(currentLatlng)
                .zoom(13f)
                .bearing(0f)
                .tilt(30f)
                .build()
            // Each call adds a new plain marker; earlier ones stay on the map.
            map.addMarker(MarkerOptions().position(LatLng(latitude, longitude)))
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            // Returning true consumes the tap, so the button flies back to this fixed position
            // instead of the device's current location.
            map.setOnMyLocationButtonClickListener {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                true
            }
        }
    }

    /**
     * color is a hue for defaultMarker, from 0 to 360. Returns null if the map or a coordinate is
     * null.
     */
    fun createMarker(
        map: GoogleMap?,
        latitude: Double?,
        longitude: Double?,
        title: String?,
        color:Float
    ): Marker? {
        if (map != null && latitude != null && longitude != null) {
            return map.addMarker(
                MarkerOptions()
                    .position(LatLng(latitude, longitude))
                    .title(title)
                    .icon(BitmapDescriptorFactory.defaultMarker(color))
            )
        }
        return null
    }

    /**
     * Reads the string form of coordinate with its brackets stripped, taking part 0 as longitude
     * and part 1 as latitude: "[13.4,52.5]" gives LatLng(52.5, 13.4). A value with no comma hits
     * the caught index error and yields null.
     */
    fun preparePolylinePoints(coordinate: Any): LatLng? {
        return try {
            val latitude =
                coordinate.toString().replace("[", "").replace("]", "").split(",".toRegex())
                    .toTypedArray()[1].toDouble()
            val longitude =
                coordinate.toString().replace("[", "").replace("]", "").split(",".toRegex())
                    .toTypedArray()[0].toDouble()
            LatLng(latitude, longitude)
        } catch (e: java.lang.IndexOutOfBoundsException) {
            null
        }
    }

    fun createCustomMarker(context: Context): Bitmap {
        // The cast below requires the context to be an Activity.
        val marker: View = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.custom_marker_layout, null)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // 52 is a width in pixels, not dp.
        marker.layoutParams = ViewGroup.LayoutParams(52, ViewGroup.LayoutParams.WRAP_CONTENT)
        marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.buildDrawingCache()
        // The bitmap takes the measured size of the laid-out view.
        val bitmap = Bitmap.createBitmap(marker.measuredWidth, marker.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        marker.draw(canvas)
        return bitmap
    }
}
