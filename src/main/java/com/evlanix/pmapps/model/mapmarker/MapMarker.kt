package com.evlanix.pmapps.model.mapmarker

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * A route point on the home map, as an item of the map's ClusterManager.
 */
class MapMarker(lat: Double, lng: Double) : ClusterItem {

    private val position = LatLng(lat, lng)

    override fun getPosition(): LatLng = position

    /**
     * Null title and snippet, so the markers carry no info window text.
     */
    override fun getTitle(): String? = null

    override fun getSnippet(): String? = null
}
