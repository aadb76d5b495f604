/*
 * Shows a route preview: a map with the route path drawn on a RouteOverlayView and colored markers
 * for each stop, plus a horizontal snapping list of stop cards. The route coordinates and stops
 * come from the shared AppConstants fields when the view is created, so those must be set before
 * this fragment is shown. Control flows from onViewCreated, which fills the lists and requests the
 * map asynchronously, to onMapReady and its map-loaded callback, which fit the camera to the
 * route, draw the path after the camera animation and place markers. The MapView receives each
 * lifecycle event and saves its state under a nested bundle key. Each card's button pushes a route
 * notification and opens navigation in the Google Maps app.
 */
package com.evlanix.pmapps.ui.fragment.map

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlanix.pmapps.R
import com.evlanix.pmapps.model.graphhopper.GHRouteSolutionResponse.Solution.Route.Activity
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.other.widgets.SnappyRecyclerView
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.ui.fragment.BaseFragment
import com.evlanix.pmapps.util.DateTimeUtil
import com.evlanix.pmapps.util.MapUtil
import com.evlanix.pmapps.util.MeasurementUtil
import com.evlanix.pmapps.util.NotificationUtil
import com.amalbit.trail.Route
import com.amalbit.trail.RouteOverlayView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.floatingactionbutton.FloatingActionButton

class NavigationFragment : BaseFragment(), OnMapReadyCallback {

    /**
     * Holds every coordinate of every AppConstants point, flattened in order. Other classes can
     * read it, but only this fragment can set it, and initRecyclerView replaces it each time the
     * view is created.
     */
    var polyLineRoute: ArrayList<LatLng>? = null
        private set
    /**
     * Starts as an empty list and becomes AppConstants.activityList when that is non-null, so the
     * adapter and the markers share the same list object.
     */
    private var routePreViewList: ArrayList<Activity>? = null

    private var routePreviewAdapter: RoutePreviewAdapter? = null

    private var mapView: MapView? = null
    /**
     * Stays null until onMapReady runs; zoomRoute does nothing while it is null.
     */
    internal var gMap: GoogleMap? = null

    private var animEnter: Animation? = null

    /**
     * Configures the map, then waits for the map-loaded callback before zooming, because fitting
     * to bounds needs a map that already has its laid-out size.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gMap = googleMap
        gMap?.isBuildingsEnabled = true
        gMap?.isTrafficEnabled = false
        gMap?.isIndoorEnabled = true
        gMap?.uiSettings?.isCompassEnabled = false
        gMap?.uiSettings?.isMyLocationButtonEnabled = false

        gMap?.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {

            override fun onMapLoaded() {
                // Padding is set before zoomRoute, so the fitted bounds leave 250 pixels free at
                // the bottom edge.
                gMap?.setPadding(0, 0, 0, 250)
                zoomRoute(polyLineRoute)
                // Registered only after load; each camera move passes the current projection and
                // position to the overlay, so the drawn path stays aligned with the map while
                // panning or zooming.
                gMap?.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
                    override fun onCameraMove() {
                        val projection = gMap?.projection
                        val cameraPosition = gMap?.cameraPosition

                        requireView().findViewById<RouteOverlayView>(R.id.mapOverlayView)?.onCameraMove(projection, cameraPosition)
                    }
                })
                // Markers are added right after the zoom starts, without waiting for the camera
                // animation to finish.
                showMultipleMarkersOnMap()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_navigation, container, false)
    }

    override fun onViewCreated(view: View,savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Resets the shared AppConstants.millis value to zero each time this view is created.
        AppConstants.millis = 0;
        animEnter = AnimationUtils.loadAnimation(mActivity, R.anim.anim_translate_right)

        // Null on first creation; otherwise it is the nested bundle that onSaveInstanceState
        // wrote, so the MapView can restore its own state.
        val mapViewBundle: Bundle? = savedInstanceState?.getBundle("MapViewBundleKey")
        mapView = requireView().findViewById(R.id.previewMapView)
        requireView().findViewById<MapView>(R.id.previewMapView).onCreate(mapViewBundle)
        // The map is delivered later through onMapReady on this fragment.
        requireView().findViewById<MapView>(R.id.previewMapView).getMapAsync(this)
        // Fills polyLineRoute and routePreViewList, which the map-loaded callback later reads.
        initRecyclerView()

        requireView().findViewById<FloatingActionButton>(R.id.fabBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mActivity.onBackPressed()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reuses a nested bundle if one is already present, else creates it under the same key
        // that onViewCreated reads.
        var mapViewBundle = outState.getBundle("MapViewBundleKey")
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle("MapViewBundleKey", mapViewBundle)
        }
        mapView?.onSaveInstanceState(mapViewBundle)
    }

    /**
     * MapView needs each host lifecycle event forwarded to it; the lifecycle methods below each do
     * only that after the super call.
     */
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * Builds the smallest box that contains all points; for example (10,20) and (12,25) give
     * southwest (10,20) and northeast (12,25). The camera animates for 200 ms to fit this box with
     * 100 pixels of padding. The path is drawn only when the animation finishes, so a cancelled
     * animation leaves no path.
     */
    internal fun zoomRoute(lstLatLngRoute: List<LatLng>?) {

        // An empty list would leave the bounds builder with no points, and build would throw.
        if (gMap == null || lstLatLngRoute == null || lstLatLngRoute.isEmpty()) return

        val boundsBuilder = LatLngBounds.Builder()
        for (latLngPoint in lstLatLngRoute)
            boundsBuilder.include(latLngPoint)

        val routePadding = 100
        val latLngBounds = boundsBuilder.build()

        gMap?.animateCamera(
            CameraUpdateFactory.newLatLngBounds(latLngBounds, routePadding), 200, object :
                GoogleMap.CancelableCallback {
                override fun onFinish() {
                    drawRoutes()
                }

                override fun onCancel() {}
            }
        )
    }

    /**
     * Needs at least two points to form a path. It reads the camera position and projection after
     * the zoom has settled, so the overlay matches what the map shows.
     */
    private fun drawRoutes() {
        if (null != polyLineRoute && polyLineRoute?.size!! >= 2) {
            Route.Builder(requireView().findViewById(R.id.mapOverlayView))
                .setRouteType(RouteOverlayView.RouteType.PATH)
                .setCameraPosition(gMap?.cameraPosition)
                .setProjection(gMap?.projection)
                .setLatLngs(polyLineRoute)
                .setBottomLayerColor(ContextCompat.getColor(mActivity, R.color.trail_bottom_layer_color))
                .setTopLayerColor(ContextCompat.getColor(mActivity, R.color.trail_top_layer_color))
                .create()
        }
    }

    /**
     * Two points with 3 and 2 coordinates give up to 5 LatLngs; coordinates for which
     * preparePolylinePoints returns null are skipped.
     */
    private fun initRecyclerView() {
        polyLineRoute = ArrayList()
        routePreViewList = ArrayList()

        if (AppConstants.activityList != null) {
            routePreViewList = AppConstants.activityList
        }

        if (AppConstants.points != null) {
            AppConstants.points?.forEach { point ->
                val pointCount: Int = point.coordinates!!.size
                for (i in 0 until pointCount) {
                    val currentPoint = MapUtil.preparePolylinePoints(point.coordinates!![i])
                    if (currentPoint != null)
                        polyLineRoute?.add(currentPoint)
                }
            }
        }

        // Makes the card list visible and plays the slide-in animation loaded in onViewCreated.
        requireView().findViewById<SnappyRecyclerView>(R.id.rvRoutePreviews)?.visibility = View.VISIBLE
        requireView().findViewById<SnappyRecyclerView>(R.id.rvRoutePreviews)?.startAnimation(animEnter)

        val layoutManager = LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<SnappyRecyclerView>(R.id.rvRoutePreviews).layoutManager = layoutManager

        requireView().findViewById<SnappyRecyclerView>(R.id.rvRoutePreviews).setHasFixedSize(true)
        // routePreViewList is never null at this point, so an adapter is always created over that
        // shared list.
        routePreviewAdapter = routePreViewList?.let {
            RoutePreviewAdapter(
                mActivity = mActivity, routeList = it
            )
        }
        requireView().findViewById<SnappyRecyclerView>(R.id.rvRoutePreviews)?.adapter = routePreviewAdapter
        requireView().findViewById<SnappyRecyclerView>(R.id.rvRoutePreviews)?.adapter?.notifyDataSetChanged()
    }

    /**
     * Colors by stop type: start is red, service is blue and end is green. Activities with any
     * other type get no marker.
     */
    internal fun showMultipleMarkersOnMap() {
        try {
            if (routePreViewList != null && routePreViewList?.isNotEmpty()!!) {
                routePreViewList?.forEach { activity ->
                    //add multiple markers (start, end and services point)

                    when (activity.type) {
                        "start" -> { //start location
                            MapUtil.createMarker(
                                gMap,
                                activity.address.lat,
                                activity.address.lon,
                                activity.address.locationId,
                                BitmapDescriptorFactory.HUE_RED
                            )
                        }
                        "service" -> { //service location
                            MapUtil.createMarker(
                                gMap,
                                activity.address.lat,
                                activity.address.lon,
                                activity.address.locationId,
                                BitmapDescriptorFactory.HUE_BLUE
                            )
                        }
                        "end" -> { //end / final location
                            MapUtil.createMarker(
                                gMap,
                                activity.address.lat,
                                activity.address.lon,
                                activity.address.locationId,
                                BitmapDescriptorFactory.HUE_GREEN
                            )
                        }
                    }
                }
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }


    /**
     * Passes its list to each view holder as well, so a holder can tell whether its position is
     * the last stop.
     */
    class RoutePreviewAdapter(
        private val mActivity: MainActivity,
        private val routeList: ArrayList<Activity>
    ) : RecyclerView.Adapter<RoutePreviewAdapter.RoutePreviewVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutePreviewVH {
            return RoutePreviewVH(
                LayoutInflater.from(mActivity).inflate(
                    R.layout.list_item_route_preview, parent,
                    false
                ), routeList
            )
        }

        override fun getItemCount(): Int = routeList.size

        override fun onBindViewHolder(holder: RoutePreviewVH, position: Int) {
            // The adapter position serves as the displayed stop number and as the index checked by
            // isLastStop.
            holder.bindView(routeList[position], position, mActivity)
        }


        class RoutePreviewVH(
            itemView: View,
            routesList: ArrayList<Activity>
        ) : RecyclerView.ViewHolder(itemView) {
            private val routeList: ArrayList<Activity> = routesList

            fun bindView(route: Activity, pos: Int, mActivity: MainActivity) {

                // Numbers are one-based: position 0 shows "1".
                itemView.findViewById<TextView>(R.id.tvStopNumber).text = (pos + 1).toString()
                itemView.findViewById<TextView>(R.id.tvStartPlace).text = route.address.locationId

                // Both branches set visibility, because a recycled view may still carry the state
                // from an earlier item.
                if (route.id == null) {
                    itemView.findViewById<TextView>(R.id.tvNickNameNav)?.visibility = View.GONE
                } else {

                    itemView.findViewById<TextView>(R.id.tvNickNameNav)?.visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvNickNameNav).text = route.id
                }

                // The first stop is where the trip starts, so its time and distance are not shown;
                // a recycled view bound again at position 0 hides them once more.
                if (pos > 0) {
                    itemView.findViewById<TextView>(R.id.tvEstTime)?.visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvDistance)?.visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvEstTime).text =
                        DateTimeUtil.convertSecondToHourMinutes(route.drivingTime)
                    // The conversion writes its result straight into the given TextView.
                    MeasurementUtil.convertMeterToKM(
                        route.distance,
                        itemView.findViewById<TextView>(R.id.tvDistance)
                    )
                } else {
                    itemView.findViewById<TextView>(R.id.tvEstTime)?.visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.tvDistance)?.visibility = View.GONE
                }

                itemView.findViewById<FloatingActionButton>(R.id.fabOpenGMap)
                    .setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {

                            // Starts navigation and pushes the notification, telling it whether
                            // this stop is the last one in the list.
                            NotificationUtil.pushRouteNotification(
                                mActivity, route, pos, isLastStop(pos)
                            )
                            // For example, lat 52.5 and lon 13.4 give
                            // "google.navigation:q=52.5,13.4".
                            val gmmIntentUri = "google.navigation:q=" + route.address.lat + "," + route.address.lon
                            showMap(mActivity, gmmIntentUri)
                        }
                    })
            }

            private fun showMap(activity: MainActivity, gmmIntentUri: String) {
                val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(gmmIntentUri))
                // Restricting the package means only the Google Maps app can handle this intent.
                mapIntent.setPackage("com.google.android.apps.maps")
                activity.startActivity(mapIntent)
            }

            /**
             * With four stops, only index 3 returns true.
             */
            private fun isLastStop(i: Int): Boolean = routeList.size - 1 == i
        }
    }
}
