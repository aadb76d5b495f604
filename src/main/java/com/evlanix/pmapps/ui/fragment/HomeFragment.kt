/*
 * Home screen showing the saved route on a Google map, the route card with its start and end
 * timeline, and the entry points for adding stops, optimizing and managing the trial. Every redraw
 * funnels into initLayout, which reads the stored route from RouteCredentialUtil and toggles the
 * empty or filled card; onMapReady, onDataUpdate, the rename dialog and the clear-list sheet all
 * call it. Optimizing is a two-step GraphHopper exchange: optimizeRoute posts the request built by
 * createRouteOptimizeReq, then routeOptimizeSolution fetches the result by job id and fills
 * AppConstants before opening StopsSummaryFragment. The trial status call starts in onCreate and,
 * depending on the reply, stores plan preferences and shows the trial dialog.
 */
package com.evlanix.pmapps.ui.fragment

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.FreeTrialPeriod
import com.evlanix.pmapps.data.RouteCredentialUtil
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.model.TimeLine
import com.evlanix.pmapps.model.graphhopper.GHRouteOptimizeRequest
import com.evlanix.pmapps.model.mapmarker.MapMarker
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.other.RouteCallBack
import com.evlanix.pmapps.rest.APIParams
import com.evlanix.pmapps.rest.GenericAPIs
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.ui.adapter.TimelineAdapter
import com.evlanix.pmapps.ui.fragment.map.PreviewMapFragment
import com.evlanix.pmapps.ui.fragment.nav_panel.ProfileFragment
import com.evlanix.pmapps.ui.fragment.stops.AddStopsFragment
import com.evlanix.pmapps.ui.fragment.stops.StopsSummaryFragment
import com.evlanix.pmapps.ui.fragment.subscription.ChoosePlanFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.LocaleUtil
import com.evlanix.pmapps.util.MapUtil
import com.evlanix.pmapps.util.ViewUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.maps.android.clustering.ClusterManager
import com.mikhaellopez.circularprogressbar.CircularProgressBar

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.HashMap

import kotlin.math.roundToInt

class HomeFragment : BaseFragment(), View.OnClickListener, RouteCallBack, OnMapReadyCallback {

    /**
     * Set from the layout in onViewCreated and then used to forward every lifecycle callback and
     * the saved state, which a MapView needs in order to render.
     */
    private var mapView: MapView? = null
    private var fabMiniEnterAnim: Animation? = null
    private var fabMiniExitAnim: Animation? = null
    private var mcvAddStopsEnterAnim: Animation? = null
    /**
     * Timeline rows for the route card; initLayout replaces it with a fresh list on each redraw
     * and holds at most the start row and the end row.
     */
    private var routeList: ArrayList<TimeLine> = ArrayList()
    /**
     * Height in pixels of the add-stops card as measured in setOnClickListener; the collapse
     * branch of the expand toggle shrinks the card back to this value.
     */
    private var mcvAddStopsCurrentSize = 0
    /**
     * Starts true, and only the ivExpandMap click flips it; initLayout reads it to decide whether
     * the mini optimize button may be shown.
     */
    private var isPanelCollapsed: Boolean = true
    /**
     * Null until onMapReady runs, so the safe calls below do nothing on map work requested before
     * the map is ready.
     */
    private var gMap: GoogleMap? = null
    /**
     * Replaced by a new ClusterManager on each setUpClusterer call, which also rebinds the map's
     * camera-idle and marker-click listeners to the new instance.
     */
    private var mClusterManager: ClusterManager<MapMarker>? = null

    /**
     * RouteCallBack hook; changeRouteName invokes it on this fragment so the card and map redraw
     * from the newly stored route.
     */
    override fun onDataUpdate() {
        initLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the view exists; the reply arrives later on the main thread, and only then
        // may the trial dialog be shown.
        getTrialPeriodStatus(mActivity!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        ViewUtil.makeStatusBarLight(mActivity!!)

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Loaded once per view so initLayout and the expand toggle can reuse the same Animation
        // objects.
        mcvAddStopsEnterAnim = AnimationUtils.loadAnimation(mActivity, R.anim.route_card_enter)
        fabMiniEnterAnim = AnimationUtils.loadAnimation(mActivity, R.anim.mini_fab_enter)
        fabMiniExitAnim = AnimationUtils.loadAnimation(mActivity, R.anim.mini_fab_exit)

        // Initialize map view
        var mapViewBundle: Bundle? = null
        if (savedInstanceState != null) {
            // Reads the nested bundle stored under the same key that onSaveInstanceState writes,
            // so the map restores its own camera and state.
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey")
        }
        mapView = requireView().findViewById(R.id.map)
        requireView().findViewById<MapView>(R.id.map).onCreate(mapViewBundle)
        // onMapReady is called back asynchronously with this fragment as the callback, and that is
        // where gMap is assigned.
        requireView().findViewById<MapView>(R.id.map).getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap?) {

        gMap = googleMap

        // Disable my location button
        gMap?.uiSettings?.isMyLocationButtonEnabled = false
        // Disable compass
        gMap?.uiSettings?.isCompassEnabled = false

        // The block runs once the map has finished loading, so the marker and camera animation are
        // applied to a drawn map.
        gMap?.setOnMapLoadedCallback {
            // startLocationUpdates does nothing without permission; the permission result starts
            // the updates, and the marker appears only after a later successful check.
            if (!mActivity!!.checkPermissions()) {
                mActivity!!.startLocationUpdates()
                mActivity!!.requestPermissions()
            } else {
                mActivity!!.startLocationUpdates()
                // Can be null right after startLocationUpdates begins; in that case no marker is
                // placed and the camera stays where it is.
                val location = mActivity!!.lastLocation
                if (location != null) {
                    gMap?.addMarker(
                        MarkerOptions().position(
                            LatLng(
                                location.latitude,
                                location.longitude
                            )
                        )
                    )
                    MapUtil.animateMap(gMap, location.latitude, location.longitude)
                }
            }
        }

        // Called here rather than in onViewCreated so that gMap is already set when initLayout
        // reaches setUpClusterer.
        initLayout()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Fires when a fragment transaction shows this fragment again; the status bar style and
        // the drawer header are refreshed, since other screens may have changed them.
        if (!hidden && isAdded) {
            ViewUtil.makeStatusBarLight(mActivity!!)
            initDataOnDrawer()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after the view has been created, so the requireView lookups inside
        // setOnClickListener and initDataOnDrawer find the inflated layout.
        setOnClickListener()
        initDataOnDrawer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Reuses an existing bundle under the key when there is one; otherwise an empty bundle is
        // created and attached before the MapView writes into it.
        var mapViewBundle = outState.getBundle("MapViewBundleKey")
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle("MapViewBundleKey", mapViewBundle)
        }

        mapView?.onSaveInstanceState(mapViewBundle)
    }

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

        // Requested on every resume, so the subscription state is fetched again each time the
        // screen returns to the foreground.
        GenericAPIs.getUserSubscriptionState(mActivity!!, null)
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


    // Set all click listeners
    private fun setOnClickListener() {

        // Get height of card view from xml
        requireView().findViewById<MaterialCardView>(R.id.mcvAddStops)
            .measure(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        // Captured before any expand or collapse runs, so it is the card's initial height and
        // serves as the collapse target.
        mcvAddStopsCurrentSize = requireView().findViewById<MaterialCardView>(R.id.mcvAddStops).measuredHeight

        // All of these views share the single onClick below, which tells them apart by comparing
        // the clicked view against each id lookup.
        requireView().findViewById<ImageView>(R.id.inMenu).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.ivProfile).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivExpandMap).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivMenuRouteOption).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivDetectLocation).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.buttonCreateRoute).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.buttonAddRoute).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fabOptimizeMini).setOnClickListener(this)
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabOptimize).setOnClickListener(this)
    }

    /**
     * Requires a route whose start and end locations carry lat and long and whose stopsList is
     * non-null; any missing value throws at its !! below.
     */
    private fun setUpClusterer(route: Route) {

        // Clearing removes every marker, including the current-location marker placed in
        // onMapReady or by showUserCurrentLoc, before the route markers go in.
        gMap?.clear()

        // Zoom level 10 centred on the start location; the cluster manager recomputes its clusters
        // whenever the camera then comes to rest.
        gMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(route.startLocation?.lat!!, route.startLocation?.long!!), 10f
            )
        )

        // Initialize the manager with the context and the map.
        mClusterManager = ClusterManager(mActivity, gMap)

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        gMap?.setOnCameraIdleListener(mClusterManager)
        gMap?.setOnMarkerClickListener(mClusterManager)

        // Added in order: start, end, then each stop, one cluster item per point; items that are
        // close together may be drawn merged as one cluster.
        mClusterManager?.addItem(
            MapMarker(
                route.startLocation?.lat!!,
                route.startLocation?.long!!
            )
        )

        mClusterManager?.addItem(
            MapMarker(
                route.endLocation?.lat!!,
                route.endLocation?.long!!
            )
        )

        for (stop in route.stopsList!!) {
            mClusterManager?.addItem(
                MapMarker(
                    stop.lat!!,
                    stop.long!!
                )
            )
        }
    }

    private fun initDataOnDrawer() {
        // Header 0 of the activity's NavigationView; the name and email come straight from
        // UserCredentialUtil, so the header reflects what is stored at the time of each call.
        val headerLayout = mActivity!!.findViewById<NavigationView>(R.id.navView).getHeaderView(0)
        headerLayout.findViewById<TextView>(R.id.tvUserName).text =
            UserCredentialUtil.getUserName(mActivity!!)
        headerLayout.findViewById<TextView>(R.id.tvUserEmail).text =
            UserCredentialUtil.getEmail(mActivity!!)
    }

    override fun onClick(v: View?) {
        // Each branch compares v by equality with a fresh findViewById result, so a click on a
        // view not listed here falls through without any action.
        when (v) {
            requireView().findViewById<MaterialButton>(R.id.buttonCreateRoute) -> {

                // Without full access, creating a route opens the full-screen plan chooser
                // instead; the same gate guards buttonAddRoute and both optimize buttons.
                if (!FreeTrialPeriod.isUserAccessibleAllFunc(mActivity!!)) {
                    val fragment =
                        ChoosePlanFragment(mActivity!!)
                    fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeFullScreenDialog)
                    fragment.show(mActivity!!.supportFragmentManager, "choose_plan")
                } else {
                    CommonUtil.avoidDoubleClicks(requireView().findViewById<MaterialButton>(R.id.buttonCreateRoute))

                    // AddStopsFragment receives this fragment as its constructor argument.
                    fragmentUtil.addFragment(
                        AddStopsFragment(this),
                        true,
                        true
                    )
                }
            }
            requireView().findViewById<ImageView>(R.id.inMenu) -> {
                CommonUtil.avoidDoubleClicks(requireView().findViewById<ImageView>(R.id.inMenu))
                // Opens the activity's drawer from the start edge; the drawer's header text is the
                // one filled in by initDataOnDrawer.
                mActivity!!.findViewById<DrawerLayout>(R.id.drawerLayout)
                    .openDrawer(GravityCompat.START)
            }
            requireView().findViewById<AppCompatImageView>(R.id.ivProfile) -> {
                CommonUtil.avoidDoubleClicks(requireView().findViewById<AppCompatImageView>(R.id.ivProfile))
                fragmentUtil.addFragment(
                    ProfileFragment(),
                    true,
                    true
                )
            }
            requireView().findViewById<ImageView>(R.id.ivExpandMap) -> {
                CommonUtil.avoidDoubleClicks(requireView().findViewById<ImageView>(R.id.ivExpandMap))

                // Toggles the card: expanding shows the mini optimize button only when a route
                // exists, swaps the icon, and grows the card; collapsing reverses each step.
                if (isPanelCollapsed) {
                    isPanelCollapsed = false

                    if (RouteCredentialUtil.isRouteCreated(mActivity!!)) {
                        requireView().findViewById<FloatingActionButton>(R.id.fabOptimizeMini)?.visibility =
                            View.VISIBLE
                        requireView().findViewById<FloatingActionButton>(R.id.fabOptimizeMini)
                            ?.startAnimation(fabMiniEnterAnim)
                    }

                    requireView().findViewById<ImageView>(R.id.ivExpandMap)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                mActivity!!,
                                R.drawable.ic_collapse_panel
                            )
                        )
                    // Expanded panel height: 150dp converted to pixels
                    var expandedHeight = 150
                    val r: Resources = mActivity!!.resources
                    // Converts 150dp to pixels for this screen; at a display density of 2.0 this
                    // gives 300 pixels, and the rounded value is passed to ViewUtil.expand.
                    expandedHeight = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        expandedHeight.toFloat(),
                        r.displayMetrics
                    ).roundToInt()
                    ViewUtil.expand(
                        requireView().findViewById<MaterialCardView>(R.id.mcvAddStops),
                        100,
                        expandedHeight
                    )
                } else {
                    isPanelCollapsed = true

                    requireView().findViewById<ImageView>(R.id.ivExpandMap)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                mActivity!!,
                                R.drawable.ic_expand_panel
                            )
                        )

                    if (RouteCredentialUtil.isRouteCreated(mActivity!!)) {
                        requireView().findViewById<FloatingActionButton>(R.id.fabOptimizeMini)?.visibility =
                            View.GONE
                        requireView().findViewById<FloatingActionButton>(R.id.fabOptimizeMini)
                            ?.startAnimation(fabMiniExitAnim)
                    }

                    // Shrinks the card back to the height measured in setOnClickListener rather
                    // than to a fixed dp value.
                    ViewUtil.collapse(
                        requireView().findViewById<MaterialCardView>(R.id.mcvAddStops), 100,
                        mcvAddStopsCurrentSize
                    )
                }
            }
            requireView().findViewById<ImageView>(R.id.ivDetectLocation) -> {
                CommonUtil.avoidDoubleClicks(requireView().findViewById<ImageView>(R.id.ivDetectLocation))
                showUserCurrentLoc()
            }
            requireView().findViewById<ImageView>(R.id.ivMenuRouteOption) -> {
                CommonUtil.avoidDoubleClicks(requireView().findViewById<ImageView>(R.id.ivMenuRouteOption))
                showMenu(
                    mActivity!!,
                    requireView().findViewById(R.id.ivMenuRouteOption)
                )
            }
            requireView().findViewById<MaterialButton>(R.id.buttonAddRoute) -> {

                if (!FreeTrialPeriod.isUserAccessibleAllFunc(mActivity!!)) {
                    val fragment =
                        ChoosePlanFragment(mActivity!!)
                    fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeFullScreenDialog)
                    fragment.show(mActivity!!.supportFragmentManager, "choose_plan")
                } else {
                    fragmentUtil.addFragment(
                        AddStopsFragment(this),
                        true,
                        true
                    )
                }
            }
            // Both the extended and the mini optimize buttons share this branch, and both are
            // gated by the same trial check before optimizeRoute runs.
            requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabOptimize),
            requireView().findViewById<FloatingActionButton>(R.id.fabOptimizeMini)
            -> {

                if (!FreeTrialPeriod.isUserAccessibleAllFunc(mActivity!!)) {
                    val fragment =
                        ChoosePlanFragment(mActivity!!)
                    fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeFullScreenDialog)
                    fragment.show(mActivity!!.supportFragmentManager, "choose_plan")
                } else {
                    optimizeRoute()
                }
            }
        }
    }

    private fun bottomSheetDialogClearList() {
        val dialog = BottomSheetDialog(mActivity!!, R.style.AppBottomSheetDialogTheme)
        dialog.setContentView(R.layout.bottom_sheet_clear_list)
        // Looks up the Material container view by its design_bottom_sheet id so the two buttons
        // can be found within the inflated layout.
        val bottomSheet: View = dialog.findViewById<View>(R.id.design_bottom_sheet)!!
        dialog.show()

        // -- Cancel button click
        bottomSheet.findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        // -- Confirm button click
        bottomSheet.findViewById<MaterialButton>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            // The stored route is cleared first; initLayout then re-reads it and redraws the card
            // and map from what remains in storage.
            UserCredentialUtil.clearUserRoute(mActivity!!)
            initLayout()
        }
    }

    @SuppressLint("InflateParams")
    private fun changeRouteName(mActivity: MainActivity, routeCallBack: RouteCallBack) {
        val builder = AlertDialog.Builder(mActivity)
        val dialog = builder.create()

        val view =
            mActivity.layoutInflater.inflate(R.layout.dialog_rename_route, null)

        // The text field with id tilTimeDuration holds the route name; it is prefilled with the
        // current name and the cursor is placed at its end, or at 0 when there is no name.
        val routeObj = RouteCredentialUtil.getRouteObj(mActivity)
        view.findViewById<TextInputLayout>(R.id.tilTimeDuration)?.editText?.setText(
            routeObj?.routeName ?: ""
        )
        view.findViewById<TextInputLayout>(R.id.tilTimeDuration)?.editText?.setSelection(
            routeObj?.routeName?.length ?: 0
        )

        // Handle done button
        view.findViewById<MaterialButton>(R.id.btnDone)?.setOnClickListener {
            // A blank or whitespace-only entry closes the dialog without saving, so the old name
            // stays in place.
            if (view.findViewById<TextInputLayout>(R.id.tilTimeDuration)?.editText?.text.toString()
                    .trim().isEmpty()
            ) {
                dialog.dismiss()

            } else {
                // When no route is stored, a non-blank entry neither saves nor closes the dialog;
                // only the cancel button closes it.
                if (routeObj != null) {
                    val newRouteName = view.findViewById<TextInputLayout>(R.id.tilTimeDuration)?.editText?.text.toString()
                    routeObj.routeName = newRouteName.trim()
                    // Writes the edited route back under ROUTE_OBJ before onDataUpdate, so
                    // initLayout reads the new name when it redraws.
                    preferenceUtil.setPrefObject(routeObj, preferenceUtil.ROUTE_OBJ)
                    // update Route name
                    routeCallBack.onDataUpdate()
                    dialog.dismiss()
                }
            }
        }

        // Handle cancel button
        view.findViewById<MaterialButton>(R.id.btnCancel)?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setView(view)
        dialog.show()
    }

    @SuppressLint("InflateParams", "PrivateResource")
    private fun showTrialPeriodDialog() {

        // Get the visible rect of the activity
        val r = Rect()
        val activityRoot: View = mActivity!!.window.decorView
        activityRoot.getWindowVisibleDisplayFrame(r)

        val view = mActivity!!.layoutInflater.inflate(R.layout.dialog_trial_period, null)
        val builder = AlertDialog.Builder(
            mActivity!!,
            com.google.android.material.R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog
        )
        builder.setView(view)

        val dialog = builder.create()
        // Any exception while filling the progress ring, such as a non-numeric remaining-days
        // value failing toFloat, is printed and the dialog is still shown.
        try {
            view?.findViewById<CircularProgressBar>(R.id.circularProgress)
                ?.let { initProgressBar(view, it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Dismisses this dialog before opening the plan chooser, so the two dialogs are never
        // shown at the same time.
        view?.findViewById<MaterialButton>(R.id.btnCheckPlans)?.setOnClickListener {
            dialog.dismiss()

            val fragment =
                ChoosePlanFragment(mActivity!!)
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeFullScreenDialog)
            fragment.show(mActivity!!.supportFragmentManager, "choose_plan")
        }

        val btnContinueTrial = view.findViewById<MaterialButton>(R.id.buttonContinueTrial)
        btnContinueTrial?.setOnClickListener {
            dialog.dismiss()
        }

        // The dialog cannot be dismissed by back or outside taps; when the trial is over the
        // continue button is disabled, which leaves only the plans button.
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun initProgressBar(view: View, circularProgressBar: CircularProgressBar) {
        // Set remaining days
        val mRemaining = FreeTrialPeriod.getRemainingFreeDay(mActivity!!)!!.toFloat()
        // Progress counts the days used out of 7; for example, 3 days remaining gives 4 of 7, and
        // 0 remaining gives 7, the trial-over state.
        val mActualProgress = 7f - mRemaining
        view?.findViewById<TextView>(R.id.tvRemainingDays)?.text =
            FreeTrialPeriod.getRemainingFreeDay(mActivity!!)

        circularProgressBar.setProgressWithAnimation(mActualProgress, 2000)
        circularProgressBar.progressMax = 7f

        // A full ring of 7 disables the continue button and paints the ring in the trial-over
        // colour; any other value keeps the button enabled and uses the gradient colours.
        if (mActualProgress == 7f) {
            view?.findViewById<MaterialButton>(R.id.buttonContinueTrial)?.isEnabled = false
            view?.findViewById<MaterialButton>(R.id.buttonContinueTrial)
                ?.setBackgroundColor(ContextCompat.getColor(mActivity!!, R.color.continue_disabled))
            circularProgressBar.progressBarColorEnd =
                ContextCompat.getColor(mActivity!!, R.color.trial_over_ring)
            circularProgressBar.progressBarColorStart =
                ContextCompat.getColor(mActivity!!, R.color.trial_over_ring)
        } else {
            view?.findViewById<MaterialButton>(R.id.buttonContinueTrial)?.isEnabled = true
            view?.findViewById<MaterialButton>(R.id.buttonContinueTrial)
                ?.setBackgroundColor(ContextCompat.getColor(mActivity!!, R.color.continue_enabled))
            circularProgressBar.progressBarColorEnd =
                ContextCompat.getColor(mActivity!!, R.color.ring_gradient_end)
            circularProgressBar.progressBarColorStart =
                ContextCompat.getColor(mActivity!!, R.color.ring_gradient_start)
        }
    }

    private fun initLayout() {

        // The card is shown with its enter animation on every call, whether the stored route is
        // empty or not.
        requireView().findViewById<MaterialCardView>(R.id.mcvAddStops)?.visibility =
            View.VISIBLE
        requireView().findViewById<MaterialCardView>(R.id.mcvAddStops)?.startAnimation(
            mcvAddStopsEnterAnim
        )

        val routeObj = RouteCredentialUtil.getRouteObj(mActivity!!)
        // The empty state is chosen when no route is stored, or when a stored route has neither a
        // start nor an end location; having either one leads to the filled branch.
        if (routeObj?.startLocation == null && routeObj?.endLocation == null) {
            requireView().findViewById<View>(R.id.layoutEmptyRoute)?.visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.layoutAddStops)?.visibility =
                View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.fabOptimizeMini)?.visibility =
                View.GONE
            // Clearing here removes all markers, including any current-location marker.
            gMap?.clear()

        } else {
            requireView().findViewById<View>(R.id.layoutEmptyRoute)?.visibility =
                View.GONE
            requireView().findViewById<View>(R.id.layoutAddStops)?.visibility =
                View.VISIBLE
            // The mini optimize button belongs to the expanded panel (isPanelCollapsed false). While
            // the panel is collapsed it stays hidden here.
            if (!isPanelCollapsed) {
                requireView().findViewById<FloatingActionButton>(R.id.fabOptimizeMini)?.visibility =
                    View.VISIBLE
            }
            // route Time line
            requireView().findViewById<RecyclerView>(R.id.rvTimeLine).layoutManager = LinearLayoutManager(mActivity)
            requireView().findViewById<RecyclerView>(R.id.rvTimeLine).hasFixedSize()
            // A new list on each call, so repeated redraws never accumulate duplicate rows.
            routeList = ArrayList()

            requireView().findViewById<AppCompatTextView>(R.id.tvRouteName)?.text = routeObj.routeName
            // Only the start and end locations become timeline rows; the start row shows its
            // depart time and the end row its finish time, with an empty string when the time is
            // missing.
            if (routeObj.startLocation?.name != null)
                routeList.add(
                    TimeLine(
                        routeObj.startLocation?.name!!,
                        routeObj.startLocation?.departTime ?: ""
                    )
                )
            if (routeObj.endLocation?.name != null)
                routeList.add(
                    TimeLine(
                        routeObj.endLocation?.name!!,
                        routeObj.endLocation?.finishTime ?: ""
                    )
                )
            requireView().findViewById<RecyclerView>(R.id.rvTimeLine)?.adapter = TimelineAdapter(mActivity!!, routeList)

            // Redraws the map markers from this same stored route, which requires the coordinates
            // described on setUpClusterer.
            setUpClusterer(routeObj)
        }
    }

    @SuppressLint("CheckResult")
    private fun optimizeRoute() {

        // Without a connection the user sees the network error and no request is made; networkUtil
        // being null throws at !!.
        if (!mActivity!!.networkUtil?.isConnectionAvailable()!!) {
            CommonUtil.showSnackBar(mActivity!!, mActivity!!.resources.getString(R.string.err_network))
            return
        } else {
            // The progress indicator stays up across both steps: it is hidden here only on
            // failure, and after success routeOptimizeSolution hides it.
            CommonUtil.showProgressShow(mActivity!!)

            val apps = PMApps.create(mActivity)
            apps.restApiGraphHopper.optimizeRoute(
                    mActivity!!.resources.getString(R.string.graphhopper_key),
                    createRouteOptimizeReq()
                ).subscribeOn(apps.subscribeScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ routeOptimizeRes ->
                    if (routeOptimizeRes.isSuccessful) {

                        // A successful reply still needs a jobId; without one, the flow stops with
                        // a Bad Request message and the progress indicator is hidden.
                        if (routeOptimizeRes.body()?.jobId != null) {
                            routeOptimizeRes.body()?.jobId?.let { routeOptimizeSolution(it) }

                        } else {
                            CommonUtil.showSnackBar(mActivity!!, "Bad Request")
                            CommonUtil.hideProgressBar()
                        }

                    } else {
                        CommonUtil.showSnackBar(mActivity!!, "Bad Request")
                        CommonUtil.hideProgressBar()
                    }
                }, {
                    // Transport errors, as opposed to HTTP error replies, end up here and are
                    // reported as a network error.
                    CommonUtil.hideProgressBar()
                    CommonUtil.showSnackBar(mActivity!!, mActivity!!.resources.getString(R.string.err_network))
                })
        }
    }

    @SuppressLint("CheckResult")
    private fun routeOptimizeSolution(jobId: String) {
        val apps = PMApps.create(mActivity)
        // The second step fetches the result for the job id returned by the first, with the same
        // key resource, and runs on the same schedulers.
        apps.restApiGraphHopper.getOptimizationResult(jobId, mActivity!!.resources.getString(R.string.graphhopper_key))
            .subscribeOn(apps.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ routeSolutionRes ->
                CommonUtil.hideProgressBar()
                if (routeSolutionRes.isSuccessful && routeSolutionRes.body()?.solution != null) {

                    // Only the first route of the solution is used; when the solution has no
                    // routes, the progress indicator is already hidden and nothing else happens.
                    if (routeSolutionRes.body()?.solution?.routes?.size!! > 0) {

                        // Each of the three AppConstants fields gets a new list before filling, so
                        // values from an earlier optimization are replaced, not appended to.
                        AppConstants.activityList = ArrayList()
                        AppConstants.activityList?.addAll(routeSolutionRes.body()?.solution?.routes?.get(0)?.activities!!)

                        AppConstants.points = ArrayList()
                        AppConstants.points?.addAll(routeSolutionRes.body()?.solution?.routes?.get(0)?.points!!)

                        AppConstants.unAssignRoute = ArrayList()
                        AppConstants.unAssignRoute?.addAll(routeSolutionRes.body()?.solution?.unassigned?.details!!)

                        fragmentUtil.addFragment(
                            StopsSummaryFragment(),
                            true,
                            true
                        )
                    }

                } else if (routeSolutionRes.body()?.hints != null) {
                    CommonUtil.showSnackBar(
                        mActivity!!,
                        if (routeSolutionRes.body()?.hints?.get(0)?.message != null) routeSolutionRes.body()?.hints?.get(0)?.message!! else ""
                    )

                } else {
                    CommonUtil.showSnackBar(mActivity!!, "Bad Request")
                }

            }, {
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(mActivity!!, mActivity!!.resources.getString(R.string.err_network))
            })
    }

    // Show user current location marker
    private fun showUserCurrentLoc() {
        // Same permission flow as in onMapReady, but the marker placed here uses the custom icon
        // from MapUtil.createCustomMarker.
        if (!mActivity!!.checkPermissions()) {
            mActivity!!.startLocationUpdates()
            mActivity!!.requestPermissions()
        } else {
            mActivity!!.startLocationUpdates()
            val location = mActivity!!.lastLocation
            if (location != null) {
                showMarkerOnMap(location.latitude, location.longitude)
            }
        }
    }

    private fun showMarkerOnMap(lat: Double, long: Double) {
        // Each call adds a new marker and leaves earlier ones in place until the map is cleared by
        // initLayout or setUpClusterer.
        gMap?.addMarker(
            MarkerOptions().position(LatLng(lat, long))
                .icon(
                    BitmapDescriptorFactory.fromBitmap(
                        MapUtil.createCustomMarker(
                            mActivity!!
                        )
                    )
                )
        )

        MapUtil.animateMap(gMap, lat, long)
    }


    private fun createRouteOptimizeReq(): GHRouteOptimizeRequest {
        // Read from storage again so the request matches the route that is saved at the moment the
        // optimize button is pressed.
        val routeObj = RouteCredentialUtil.getRouteObj(mActivity!!)

        // Vehicle start address
        val startAddress = GHRouteOptimizeRequest.Vehicle.StartAddress(
            routeObj?.startLocation?.lat,
            routeObj?.startLocation?.name,
            routeObj?.startLocation?.long
        )

        // Vehicle finish address
        val endAddress = GHRouteOptimizeRequest.Vehicle.EndAddress(
            routeObj?.endLocation?.lat,
            routeObj?.endLocation?.name,
            routeObj?.endLocation?.long
        )

        // Vehicle; falls back to the current time when no departure time is set
        val departTimestamp = routeObj?.startLocation?.departTimeStamp
        // A single vehicle named my_vehicle; with no positive departTimeStamp, the current time in
        // seconds is used, so 1,234,567,890,123 ms becomes 1,234,567,890.
        val vehicleList = arrayListOf(
            GHRouteOptimizeRequest.Vehicle(
                endAddress,
                startAddress,
                "my_vehicle",
                (if (departTimestamp != null && departTimestamp > 0) departTimestamp else System.currentTimeMillis() / 1000).toInt()
            )
        )

        // Objectives
        val objectives = arrayListOf(
            GHRouteOptimizeRequest.Objectives(
                "min",
                "completion_time"
            )
        )

        /********************************************************************************************/
        /************************************ Configuration options *********************************/
        /********************************************************************************************/

        // Routing configuration
        val routing = GHRouteOptimizeRequest.Configuration.Routing(
            true,
            true
        )

        val configuration = GHRouteOptimizeRequest.Configuration(
            routing
        )

        /********************************************************************************************/
        /*************************************** Services *******************************************/
        /********************************************************************************************/

        // Services include stops or checkpoints along the route
        val services = ArrayList<GHRouteOptimizeRequest.Service>()

        // Stops along the route
        if (routeObj != null) {
            // A missing stopsList counts as empty, leaving services empty; a null routeObj also
            // leaves it empty, and the vehicle addresses then carry null fields.
            for (stop in routeObj.stopsList.orEmpty()) {
                // A time window is sent only when both fromTime and toTime are nonzero; if either
                // is 0 the stop has no window and the field is null.
                val timeWindows = if (stop.fromTime != 0L && stop.toTime != 0L) arrayListOf(
                    GHRouteOptimizeRequest.Service.TimeWindow(stop.fromTime, stop.toTime)
                ) else {
                    null
                }

                // The duration is multiplied by 60, so 5 becomes 300; the stop's nickname is used
                // when present, otherwise its name, and the name is also passed as the last string
                // argument.
                services.add(
                    GHRouteOptimizeRequest.Service(
                        GHRouteOptimizeRequest.Service.Address(stop.lat, stop.name, stop.long),
                        stop.duration?.times(60),
                        if (stop.nickName.isNullOrEmpty()) stop.name else stop.nickName,
                        stop.priority,
                        stop.name,
                        timeWindows
                    )
                )
            }
        }

        return GHRouteOptimizeRequest(
            configuration,
            services,
            vehicleList,
            objectives
        )
    }

    private fun showMenu(mActivity: MainActivity, mView: View) {

        val popupMenu = PopupMenu(mActivity, mView)
        popupMenu.menuInflater.inflate(R.menu.home_route_menu, popupMenu.menu)

        // Align the menu to the end of the anchor
        popupMenu.gravity = Gravity.END

        // Hide optional menu icons
        val menuHelper: Any = popupMenu.menu
        // The menu is a MenuBuilder only in AppCompat's implementation; the check keeps the cast
        // safe before the icons are hidden.
        if (menuHelper is MenuBuilder) {
            menuHelper.setOptionalIconsVisible(false)
        }

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.changeRouteName -> {
                    changeRouteName(mActivity, this)
                    popupMenu.dismiss()
                    true
                }
                // This item only closes the menu and takes no other action.
                R.id.skipRouteOptimisation -> {
                    popupMenu.dismiss()
                    true
                }
                R.id.clearList -> {
                    bottomSheetDialogClearList()
                    popupMenu.dismiss()
                    true
                }
                // Returning true marks the item as handled; only ids outside these four return
                // false.
                R.id.seeMap -> {
                    fragmentUtil.addFragment(
                        PreviewMapFragment(),
                        true,
                        true
                    )
                    popupMenu.dismiss()
                    true
                }
                else -> false
            }
        }

        popupMenu.show()
    }

    // API call
    @SuppressLint("CheckResult")
    fun getTrialPeriodStatus(mActivity: MainActivity) {
        // The try covers only the synchronous part up to subscribe; errors raised later inside the
        // callbacks are not caught by it.
        try {
            // Check network connection
            if (!mActivity.networkUtil?.isConnectionAvailable()!!) return

            CommonUtil.showProgressShow(mActivity)

            // Set request param
            val params: HashMap<String, String> = HashMap()
            // Builds a JSON-style body by hand: each key and value is wrapped in quotes, and
            // HashMap.toString joins them as key=value inside braces.
            params["\"" + APIParams.USER_ID + "\""] =
                "\"" + UserCredentialUtil.getUserID(mActivity) + "\""
            params["\"lang\""] = "\"" + LocaleUtil.getLanguage(mActivity) + "\""
            val jsonObject = params.toString()
            // Replacing = with : turns the map's text into JSON, for example {"lang"="en"} becomes
            // {"lang":"en"}; HashMap does not fix the order of keys, and JSON does not depend on
            // it.
            val replacedObj = jsonObject.replace("=", ":")

            val apps = PMApps.create(mActivity)
            apps.restApi.getTrialStatus(
                    replacedObj
                ).subscribeOn(apps.subscribeScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ trialPeriodRes ->
                    CommonUtil.hideProgressBar()

                    if (trialPeriodRes.isSuccessful) {

                        // Preferences are touched only when the HTTP reply succeeds with a body
                        // whose rc is 0; every other reply just hides the progress indicator.
                        if (trialPeriodRes.body() != null && trialPeriodRes.body()?.rc == 0) {

                            // NA means no trial days: the user is marked not premium with plan NA
                            // and 0 days, and the trial dialog then shows a full ring with
                            // continue disabled.
                            if (trialPeriodRes.body()?.remainingTrialDays != null && trialPeriodRes.body()?.remainingTrialDays == "NA"
                            ) {
                                mActivity.preferenceUtil?.setBooleanPref(
                                    mActivity.preferenceUtil!!.IS_PREMIUM_USER!!,
                                    false
                                )
                                mActivity.preferenceUtil?.setPref(
                                    mActivity.preferenceUtil!!.USER_CURRENT_PLAN!!,
                                    "NA"
                                )
                                mActivity.preferenceUtil?.setPref(
                                    mActivity.preferenceUtil!!.REMAINING_FREE_DAYS!!,
                                    "0"
                                )

                                showTrialPeriodDialog()

                            } else if (trialPeriodRes.body()?.remainingTrialDays != null && trialPeriodRes.body()?.remainingTrialDays == "premium") {
                                mActivity.preferenceUtil?.setBooleanPref(
                                    mActivity.preferenceUtil!!.IS_PREMIUM_USER!!,
                                    true
                                )
                                mActivity.preferenceUtil?.setPref(
                                    mActivity.preferenceUtil!!.USER_CURRENT_PLAN!!,
                                    "premium"
                                )
                                mActivity.preferenceUtil?.setPref(
                                    mActivity.preferenceUtil!!.REMAINING_FREE_DAYS!!,
                                    "0"
                                )

                            } else {
                                mActivity.preferenceUtil?.setBooleanPref(
                                    mActivity.preferenceUtil!!.IS_PREMIUM_USER!!,
                                    false
                                )
                                mActivity.preferenceUtil?.setPref(
                                    mActivity.preferenceUtil!!.USER_CURRENT_PLAN!!,
                                    "free"
                                )
                                // Any other value is stored as the remaining-days string;
                                // initProgressBar later parses it with toFloat.
                                mActivity.preferenceUtil?.setPref(
                                    mActivity.preferenceUtil!!.REMAINING_FREE_DAYS!!,
                                    trialPeriodRes.body()?.remainingTrialDays
                                )

                                showTrialPeriodDialog()
                            }
                        }
                    }
                }, {
                    CommonUtil.hideProgressBar()
                })
        } catch (e: KotlinNullPointerException) {
            // A KotlinNullPointerException, for example from a null networkUtil, restarts the
            // whole method from the top with the same activity.
            getTrialPeriodStatus(mActivity)
        }
    }
}
