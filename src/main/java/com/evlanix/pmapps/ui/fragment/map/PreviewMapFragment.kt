/*
 * Hosts a map that previews a stored route. Once the map has finished loading, it places a red
 * marker at the route's start, a green one at its end, and a blue one at each stop that has
 * coordinates. The fragment forwards its lifecycle calls to the MapView. It keeps the view's saved
 * state in a nested bundle under "MapViewBundleKey", written in onSaveInstanceState and read back
 * in onViewCreated. Two floating buttons are wired after the view exists: one goes back, the other
 * centers the map on the last known location.
 */
package com.evlanix.pmapps.ui.fragment.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evlanix.pmapps.R
import com.evlanix.pmapps.data.RouteCredentialUtil
import com.evlanix.pmapps.ui.fragment.BaseFragment
import com.evlanix.pmapps.util.MapUtil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class PreviewMapFragment : BaseFragment(), View.OnClickListener, OnMapReadyCallback {

    /**
     * Null until onMapReady runs; anything that uses the map before then hands null to the MapUtil
     * helpers.
     */
    private var gMap: GoogleMap? = null
    private var mapView: MapView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_preview_map, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // On first creation there is no saved state, so the MapView is created with a null bundle;
        // after recreation it gets the nested bundle written in onSaveInstanceState.
        var mapViewBundle: Bundle? = null
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey")
        }
        // The lifecycle forwards below use this field. onCreate must reach the MapView before any
        // of them, and getMapAsync later delivers the map to onMapReady.
        mapView = requireView().findViewById(R.id.previewMapView)
        requireView().findViewById<MapView>(R.id.previewMapView)
            .onCreate(mapViewBundle)
        requireView().findViewById<MapView>(R.id.previewMapView)
            .getMapAsync(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so the buttons looked up through requireView already exist.
        initOnClickListeners()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The MapView writes into a bundle that is stored in outState, reusing one already there,
        // so onViewCreated finds it under the same key.
        var mapViewBundle = outState.getBundle("MapViewBundleKey")
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle("MapViewBundleKey", mapViewBundle)
        }

        if (mapView != null) {
            mapView?.onSaveInstanceState(mapViewBundle)
        }
    }


    /**
     * From here on, each lifecycle callback is passed to the MapView, which needs them to run the
     * map; while mapView is null they do nothing.
     */
    override fun onStart() {
        super.onStart()
        if (mapView != null) {
            mapView?.onStart()
        }
    }

    override fun onStop() {
        super.onStop()
        if (mapView != null) {
            mapView?.onStop()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mapView != null) {
            mapView?.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (mapView != null) {
            mapView?.onPause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mapView != null) {
            mapView?.onDestroy()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (mapView != null) {
            mapView?.onLowMemory()
        }
    }

    /**
     * Display settings apply at once, but markers wait for the loaded callback, so they are drawn
     * on a map that has finished its first render.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        gMap = googleMap
        gMap?.isBuildingsEnabled = true
        gMap?.isTrafficEnabled = false
        gMap?.isIndoorEnabled = true
        gMap?.uiSettings?.isCompassEnabled = false
        gMap?.uiSettings?.isMyLocationButtonEnabled = false
        gMap?.setOnMapLoadedCallback {
            showMultipleMarkersOnMap()
        }
    }

    override fun onClick(view: View?) {
        if (view == requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabBack)) {
            mActivity.onBackPressed()
        } else if (view == requireView().findViewById<FloatingActionButton>(R.id.fabDetectLocation)) {
            showUserCurrentLoc()
        }
    }

    private fun initOnClickListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.fabDetectLocation).apply {
            this.visibility = View.VISIBLE
            setOnClickListener(this@PreviewMapFragment)
        }
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabBack)
            .setOnClickListener(this)
    }


    private fun showUserCurrentLoc() {
        // Location updates are started in both branches; without permission a request is raised,
        // otherwise the last known location is shown.
        if (!mActivity.checkPermissions()) {
            mActivity.startLocationUpdates()
            mActivity.requestPermissions()
        } else {
            mActivity.startLocationUpdates()
            // If no last location is known, the camera stays where it is.
            mActivity.getLastLocation()?.let { MapUtil.animateMap(gMap, it.latitude, it.longitude) }
        }
    }

    private fun showMultipleMarkersOnMap() {
        // If no route object is stored, the start and end calls get null coordinates and names,
        // and no stop is visited.
        val routeObj = RouteCredentialUtil.getRouteObj(mActivity)
        MapUtil.createMarker(
            gMap,
            routeObj?.startLocation?.lat,
            routeObj?.startLocation?.long,
            routeObj?.startLocation?.name,
            BitmapDescriptorFactory.HUE_RED
        )
        MapUtil.createMarker(
            gMap,
            routeObj?.endLocation?.lat,
            routeObj?.endLocation?.long,
            routeObj?.endLocation?.name,
            BitmapDescriptorFactory.HUE_GREEN
        )
        // stops without coordinates are skipped
        routeObj?.stopsList?.forEach {
            // A stop is skipped when either coordinate is exactly 0.0, so (0.0, 12.5) gets no
            // marker; a missing nickname becomes an empty title.
            if (it.lat != 0.0 && it.long != 0.0) {
                MapUtil.createMarker(
                    gMap,
                    it.lat,
                    it.long,
                    it.nickName ?: "",
                    BitmapDescriptorFactory.HUE_BLUE
                )
            }
        }
    }
}
