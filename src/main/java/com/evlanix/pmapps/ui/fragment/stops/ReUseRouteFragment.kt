/*
 * Lets the user review and edit a stored route (its name, start, end and list of stops) and then
 * send it for optimization. onCreate copies the saved route into the shared AppConstants fields,
 * and onViewCreated draws the screen from them. Picking a place goes from
 * showGoogleAutoLocationSearch through onActivityResult to a geocoding call. saveStopsData then
 * files the first result as start, end or a new stop, according to AppConstants.CLICKED_LOCATION,
 * which must be set before the search opens. Optimize stores the route, posts a GraphHopper
 * request built from it, fetches the solution by job id and opens StopsSummaryFragment.
 */
package com.evlanix.pmapps.ui.fragment.stops

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.FreeTrialPeriod
import com.evlanix.pmapps.data.RouteCredentialUtil
import com.evlanix.pmapps.data.SubscriptionDetail
import com.evlanix.pmapps.model.GeocodingResponse
import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.model.graphhopper.GHRouteOptimizeRequest
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.ui.adapter.ReUseStopAdapter
import com.evlanix.pmapps.ui.fragment.BaseFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.DateTimeUtil
import com.evlanix.pmapps.util.KeyboardUtil
import com.evlanix.pmapps.util.LocaleUtil
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Serves as the click and touch listener for every view it wires up. onClick tells the source
 * apart by comparing it with views looked up again on each call. Controls of the add-stop sheet
 * are compared through bottomSheetInternal, which is null until the first sheet opens, so before
 * that none of those branches can match.
 */
class ReUseRouteFragment : BaseFragment(), View.OnClickListener, View.OnTouchListener {
    /**
     * Holds the sheet from the latest bottomSheetAddStop call. A new sheet replaces it, so onClick
     * only matches the controls of the most recent one.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetInternal: View? = null
    /**
     * Assigned in onViewCreated; reading it before that throws, as for any lateinit property.
     */
    private lateinit var checkViewEnterAnim: Animation
    /**
     * Lists the place fields the autocomplete overlay is asked to return; onActivityResult reads
     * only the name and the address of the chosen place.
     */
    private var fields = listOf(
        Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS,
        Place.Field.LAT_LNG, Place.Field.PHOTO_METADATAS
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view exists, so AppConstants already holds the stored route when
        // onViewCreated draws it. Any values left in AppConstants from earlier are overwritten by
        // the stored copy here.
        initDataFromPreference()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_choose_route, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkViewEnterAnim =
            AnimationUtils.loadAnimation(mActivity, R.anim.bottom_to_top_anim_slow)
        val extendedFabButton = requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabSaveRoute)
        // The button is labelled optimize, and its click both saves the route and starts
        // optimization.
        extendedFabButton.text = mActivity.resources.getString(R.string.optimize)

        // The start, end and stop sections are drawn from the AppConstants state loaded in
        // onCreate before the list and the listeners are set up.
        initStartEndLayouts()
        initStopsLayout()
        initRecyclerView()
        initOnClickListenerViews()
        handlingValidationView()
    }

    private fun initOnClickListenerViews() {
        requireView().findViewById<MaterialCardView>(R.id.mcvStartLocation).setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mcvEndLocation).setOnClickListener(this)
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabAddStop).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivStartLocationOption).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivEndLocationOption).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fabAddStops).setOnClickListener(this)
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabAddStop).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivBackArrow).setOnClickListener(this)
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabSaveRoute).setOnClickListener(this)
        // A touch on the background goes to onTouch, which hides the keyboard and drops focus from
        // the route name.
        requireView().findViewById<LinearLayout>(R.id.layoutParentLinear).setOnTouchListener(this)
    }

    /**
     * While typing, the route-name label shows a tick when the field has text and an error icon
     * once it is emptied. The icon shown on entry comes from initStartEndLayouts instead.
     */
    private fun handlingValidationView() {
        val etRouteName = requireView().findViewById<AppCompatEditText>(R.id.etRouteName)
        etRouteName?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    requireView().findViewById<AppCompatTextView>(R.id.tvRouteNameLbl)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0, R.drawable.ic_green_tick, 0
                        )
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.tvRouteNameLbl)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0)
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Hides the keyboard for the touched view's window and clears focus from the route name.
        // Returning true consumes the event, so the background layout handles that touch no
        // further.
        val imm = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v?.windowToken, 0)
        requireView().findViewById<AppCompatEditText>(R.id.etRouteName).clearFocus()
        return true
    }

    override fun onClick(view: View?) {
        // The back arrow does not leave the screen; it only shows the err_add_route message
        // through CommonUtil.
        if (view == requireView().findViewById<ImageView>(R.id.ivBackArrow)) {
            CommonUtil.showRouteSelectionValidation(
                mActivity,
                mActivity.resources.getString(R.string.err_add_route)
            )
        } else if (view == requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabSaveRoute)) {
            val etRouteName =
                requireView().findViewById<AppCompatEditText>(R.id.etRouteName)
            val routeName = etRouteName.text?.trim()
            // Saving needs all four parts: a name that is not blank after trimming, a start, an
            // end and at least one stop. A name of three spaces, for example, trims to empty and
            // shows err_save_route.
            if (routeName.isNullOrEmpty() || AppConstants.startLocation == null || AppConstants.endLocation == null || AppConstants.stopsList.isNullOrEmpty()) {
                CommonUtil.showSnackBar(
                    mActivity,
                    mActivity.resources.getString(R.string.err_save_route)
                )
            } else {
                // saveRoute runs first and stores the rebuilt route. createRouteOptimizeReq then
                // reads the route through RouteCredentialUtil, not from AppConstants.
                saveRoute()
                optimizeRoute()
            }
        } else if (view == requireView().findViewById<MaterialCardView>(R.id.mcvStartLocation)) {
            // CLICKED_LOCATION records which slot the search is for. saveStopsData reads it only
            // after the geocoding reply arrives, so it has to be set before the search opens.
            AppConstants.CLICKED_LOCATION = AppConstants.START_LOCATION
            showGoogleAutoLocationSearch()
        } else if (view == requireView().findViewById<MaterialCardView>(R.id.mcvEndLocation)) {
            AppConstants.CLICKED_LOCATION = AppConstants.END_LOCATION
            showGoogleAutoLocationSearch()
        } else if (view == requireView().findViewById<ImageView>(R.id.ivStartLocationOption)) {
            showStartLocationOptions(mActivity, requireView().findViewById(R.id.ivStartLocationOption))
        } else if (view == requireView().findViewById<ImageView>(R.id.ivEndLocationOption)) {
            showEndLocationOptions(mActivity, requireView().findViewById(R.id.ivEndLocationOption))
        } else if (view == requireView().findViewById<FloatingActionButton>(R.id.fabAddStops)
            || view == requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabAddStop)
        ) {
            // Both add-stop buttons lead to the same search for a new stop.
            AppConstants.CLICKED_LOCATION = AppConstants.STOPS
            showGoogleAutoLocationSearch()
        } else if (view == bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etArrivedTime)) {
            // The picker is handed the time field itself. saveRouteList later reads the text of
            // both time fields when the sheet closes.
            bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.let {
                DateTimeUtil.openTimePickerDialog(mActivity, it)
            }
        } else if (view == bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etAndTime)) {
            bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etAndTime)?.let {
                DateTimeUtil.openTimePickerDialog(mActivity, it)
            }
        } else if (view == bottomSheetInternal?.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops)) {
            // Dismissing the sheet fires its dismiss listener, which saves the current stop before
            // the next search is opened.
            if (bottomSheetDialog!!.isShowing) {
                bottomSheetDialog?.dismiss()
            }
            AppConstants.CLICKED_LOCATION = AppConstants.STOPS
            showGoogleAutoLocationSearch()
        }
    }

    /**
     * Builds the GraphHopper optimization request from the stored route: one vehicle that starts
     * at the route's start and ends at its end, one objective, and one service per stop. With no
     * stored route, every address field is null and the service list is empty.
     */
    private fun createRouteOptimizeReq(): GHRouteOptimizeRequest {
        val route = RouteCredentialUtil.getRouteObj(mActivity)

        val startAddress = GHRouteOptimizeRequest.Vehicle.StartAddress(
            route?.startLocation?.lat, route?.startLocation?.name,
            route?.startLocation?.long
        )
        val endAddress = GHRouteOptimizeRequest.Vehicle.EndAddress(
            route?.endLocation?.lat, route?.endLocation?.name,
            route?.endLocation?.long
        )

        // The earliest start is the stored depart timestamp when it is above 0, else the current
        // time in seconds. A freshly picked start has timestamp 0, so it falls back to now. The
        // value is sent as an Int, and toInt keeps only the low 32 bits of the Long.
        var earliestStart =
            if (route?.startLocation?.departTimeStamp != null && route.startLocation?.departTimeStamp!! > 0) {
                route.startLocation?.departTimeStamp
            } else {
                System.currentTimeMillis() / 1000
            }
        val vehicle = GHRouteOptimizeRequest.Vehicle(endAddress, startAddress, "my_vehicle", earliestStart?.toInt())

        // Sets a single objective: minimize completion_time.
        val objectives = GHRouteOptimizeRequest.Objectives("min", "completion_time")

        val lstVehicle = arrayListOf(vehicle)
        val lstObjectives = arrayListOf(objectives)

        //Configuration
        val routing = GHRouteOptimizeRequest.Configuration.Routing(true, true)
        val configuration = GHRouteOptimizeRequest.Configuration(routing)

        val services = arrayListOf<GHRouteOptimizeRequest.Service>()
        route?.stopsList?.forEach { stop ->
            var lstTimeWindows: ArrayList<GHRouteOptimizeRequest.Service.TimeWindow>? = null
            // A stop gets a time window unless either bound is exactly 0, and null bounds still
            // produce a window. For example, from 0 and to 3600 gives no window, while from null
            // and to 3600 gives one holding both values.
            if ((stop.fromTime == null || stop.fromTime != 0L)
                && (stop.toTime == null || stop.toTime != 0L)
            ) {
                val timeWindow =
                    GHRouteOptimizeRequest.Service.TimeWindow(stop.fromTime, stop.toTime)
                lstTimeWindows = arrayListOf(timeWindow)
            }

            // Uses the nickname as the service id when it is set, else the stop name. A nickname
            // field left blank in the sheet is stored as an empty string, so it falls back to the
            // name.
            val id = if (stop.nickName.isNullOrEmpty()) {
                stop.name
            } else {
                stop.nickName
            }
            val serviceAddress = GHRouteOptimizeRequest.Service.Address(
                stop.lat,
                stop.name, stop.long
            )

            // Multiplies the stored duration by 60, so the default of 1 set in saveRouteList is
            // sent as 60. A missing duration is sent as null.
            val duration = if (stop.duration != null) {
                stop.duration!! * 60
            } else {
                null
            }
            val service = GHRouteOptimizeRequest.Service(
                serviceAddress, duration, id,
                stop.priority, stop.name, lstTimeWindows
            )
            services.add(service)
        }

        return GHRouteOptimizeRequest(configuration, services, lstVehicle, lstObjectives)
    }

    @SuppressLint("CheckResult")
    private fun optimizeRoute() {
        val isConnected = mActivity.networkUtil!!.isConnectionAvailable
        if (!isConnected) {
            CommonUtil.showSnackBar(
                mActivity,
                mActivity.resources.getString(R.string.err_network)
            )
            return
        }
        CommonUtil.showProgressShow(mActivity)
        val app = PMApps.create(mActivity)
        // The call runs on the app's subscribe scheduler, and both callbacks run on the main
        // thread, where views and snackbars are touched.
        app.restApiGraphHopper
            .optimizeRoute(mActivity.resources.getString(R.string.graphhopper_key), createRouteOptimizeReq())
            .subscribeOn(app.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (it.isSuccessful && it.body()?.jobId != null) {
                        routeOptimizeSolution(it.body()!!.jobId!!)
                    } else {
                        CommonUtil.showSnackBar(mActivity, "Bad Request")
                        CommonUtil.hideProgressBar()
                    }
                },
                {
                    CommonUtil.hideProgressBar()
                    CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
                }
            )
    }

    @SuppressLint("CheckResult")
    private fun routeOptimizeSolution(jobId: String) {
        val app = PMApps.create(mActivity)
        app.restApiGraphHopper
            .getOptimizationResult(jobId, mActivity.resources.getString(R.string.graphhopper_key))
            .subscribeOn(app.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    CommonUtil.hideProgressBar()
                    if (it.isSuccessful && it.body()?.solution != null) {
                        it.body()!!.solution!!.routes!!.let { routes ->
                            if (routes.isNotEmpty()) {
                                AppConstants.activityList = arrayListOf()
                                AppConstants.activityList?.addAll(routes[0].activities!!)

                                AppConstants.points = arrayListOf()
                                AppConstants.points?.addAll(routes[0].points!!)

                                AppConstants.unAssignRoute = arrayListOf()
                                AppConstants.unAssignRoute?.addAll(it.body()?.solution?.unassigned?.details!!)

                                fragmentUtil.addFragment(
                                    StopsSummaryFragment(), isToBackstack = true, isAnim = true
                                )
                            }
                        }
                    } else {
                        if (it.body()?.hints != null) {
                            val message = it.body()?.hints?.get(0)?.message ?: ""
                            CommonUtil.showSnackBar(mActivity, message)
                        } else {
                            CommonUtil.showSnackBar(mActivity, "Bad Request")
                        }
                    }
                },
                {
                    CommonUtil.hideProgressBar()
                    CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
                }
            )
    }

    /**
     * Popup on the start option icon. setDepartureTime opens a picker for
     * AppConstants.startLocation bound to the start time label. deleteStartStop nulls the start,
     * then saveStartLocation(null) resets its views and turns the start/end label to the error
     * icon.
     */
    private fun showStartLocationOptions(mActivity: MainActivity, view: View) {
        val popup = PopupMenu(mActivity, view)
        popup.menuInflater
            .inflate(R.menu.menu_start_loc, popup.menu)

        popup.gravity = Gravity.END
        val menu = popup.menu
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(false)
        }

        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.setDepartureTime -> {
                    DateTimeUtil.openTimePickerDialog(
                        mActivity,
                        AppConstants.startLocation,
                        requireView().findViewById(R.id.tvStartLocationTime)
                    )
                    popup.dismiss()
                }
                R.id.deleteStartStop -> {
                    AppConstants.startLocation = null
                    saveStartLocation(null)
                    popup.dismiss()
                }
            }
            true
        }
        popup.show()
    }

    /**
     * Mirrors showStartLocationOptions for the end: setArrivalTime opens a picker for
     * AppConstants.endLocation, and deleteEndStop clears the end and resets its views.
     */
    private fun showEndLocationOptions(mActivity: MainActivity, view: View) {
        val popup = PopupMenu(mActivity, view)
        popup.menuInflater
            .inflate(R.menu.menu_end_loc, popup.menu)

        popup.gravity = Gravity.END
        val menu = popup.menu
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(false)
        }

        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.setArrivalTime -> {
                    DateTimeUtil.openTimePickerDialog(
                        mActivity,
                        AppConstants.endLocation,
                        requireView().findViewById(R.id.tvEndLocationTime)
                    )
                    popup.dismiss()
                }
                R.id.deleteEndStop -> {
                    AppConstants.endLocation = null
                    saveEndLocation(null)
                    popup.dismiss()
                }
            }
            true
        }
        popup.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only request code 104, the code that showGoogleAutoLocationSearch starts the
        // overlay with.
        if (requestCode == 104) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    // Turns the place into a text address for geocoding: the address alone when it
                    // already contains the name, else name and address joined by a comma. A place
                    // named Town Hall at 5 High Street, for example, gives Town Hall,5 High
                    // Street.
                    val address = if (place.address!!.contains(place.name.toString())) {
                        place.address.toString()
                    } else {
                        "${place.name},${place.address}"
                    }
                    getPlaceDetail(address)
                }
                // Cancel, the autocomplete error code and result code 16 only hide the keyboard;
                // nothing is saved.
                Activity.RESULT_CANCELED, AutocompleteActivity.RESULT_ERROR, 16 -> {
                    KeyboardUtil.hideSoftInput(mActivity)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun getPlaceDetail(placeName: String) {
        val isConnected = mActivity.networkUtil!!.isConnectionAvailable
        if (!isConnected) {
            CommonUtil.showSnackBar(
                mActivity,
                mActivity.resources.getString(R.string.err_network)
            )
            return
        }
        val parameter = HashMap<String, String>()
        parameter["address"] = placeName
        parameter["key"] = mActivity.resources.getString(R.string.google_maps_key)
        parameter["\"lang\""] = "\"${LocaleUtil.getLanguage(mActivity)}\""
        CommonUtil.showProgressShow(mActivity)
        val app = PMApps.create(mActivity)
        app.restApiGoogle
            .getGetPlaceDetail(parameter)
            .subscribeOn(app.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    CommonUtil.hideProgressBar()
                    if (it.isSuccessful) {
                        // Results are saved only on HTTP 200 with a non-empty results list, as
                        // callers downstream read results[0].
                        if (!it.body()?.results.isNullOrEmpty() && it.code() == 200) {
                            saveStopsData(it.body()?.results!!)
                        }
                    }
                },
                {
                    CommonUtil.hideProgressBar()
                    CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
                }
            )
    }

    /**
     * Opens the Places autocomplete overlay for the fields list. Play services exceptions are only
     * printed, in which case no search appears.
     */
    private fun showGoogleAutoLocationSearch() {
        try {
            // Start the autocomplete intent.
            val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .build(mActivity)
            startActivityForResult(intent, 104)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }
    }

    /**
     * Dispatches the geocoding results by CLICKED_LOCATION. A start or an end is taken as is. A
     * stop needs an active free trial or subscription, and otherwise nothing happens and no
     * message is shown.
     */
    private fun saveStopsData(results: List<GeocodingResponse.Result>) {
        if (AppConstants.CLICKED_LOCATION == AppConstants.START_LOCATION) {
            saveStartLocation(results)
        } else if (AppConstants.CLICKED_LOCATION == AppConstants.END_LOCATION) {
            saveEndLocation(results)
        } else if (AppConstants.CLICKED_LOCATION == AppConstants.STOPS
            && (FreeTrialPeriod.isUserAccessibleAllFunc(mActivity) || SubscriptionDetail.isSubscriptionActive(mActivity))
        ) {
            // Only a stop at the same coordinates as the last stop is refused with err_same_stops;
            // any other stop opens the add-stop sheet.
            if (!isRouteSame(results)) {
                bottomSheetAddStop(results)
            } else {
                CommonUtil.showSnackBar(
                    mActivity,
                    mActivity.resources.getString(R.string.err_same_stops)
                )
            }
        }
    }

    /**
     * With null it only resets the start views; callers clear AppConstants.startLocation
     * beforehand. With results it builds the start from the first result. Both paths end by
     * recomputing the start/end label icon.
     */
    private fun saveStartLocation(results: List<GeocodingResponse.Result>?) {
        if (results == null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvStartLocation)?.text =
                mActivity.resources.getString(R.string.title_select_start_location)
            requireView().findViewById<ImageView>(R.id.ivStartLocationOption)?.visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tvStartLocationTime)?.visibility =
                View.GONE
        } else {
            // A freshly picked start has an empty depart time and a timestamp of 0. The time label
            // below is therefore hidden, and the request later falls back to the current time.
            AppConstants.startLocation = Route.StartLocation(
                results[0].formattedAddress, "", 0,
                results[0].geometry!!.location!!.lat, results[0].geometry!!.location!!.lng
            )
            requireView().findViewById<AppCompatTextView>(R.id.tvStartLocation)?.text =
                AppConstants.startLocation?.name

            if (AppConstants.startLocation?.departTime != "") {
                requireView().findViewById<AppCompatTextView>(R.id.tvStartLocationTime)?.visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.tvStartLocationTime)?.text =
                    "${mActivity.resources.getString(R.string.lbl_at)}${AppConstants.startLocation?.departTime}"
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tvStartLocationTime)?.visibility = View.GONE
            }

            requireView().findViewById<ImageView>(R.id.ivStartLocationOption)?.visibility = View.VISIBLE
            // Fires onClick for this icon, which opens the start options popup so a departure time
            // can be set right away.
            requireView().findViewById<ImageView>(R.id.ivStartLocationOption)?.performClick()
        }


        // The start/end label shows a tick only when both ends are set, so picking or clearing
        // either end recomputes it here.
        if (AppConstants.startLocation != null && AppConstants.endLocation != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvStartEndLocationLbl)
                .setCompoundDrawablesWithIntrinsicBounds(
                    0, 0,
                    R.drawable.ic_green_tick, 0
                )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvStartEndLocationLbl)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0)
        }
    }

    /**
     * Mirrors saveStartLocation for the end. A new end gets an empty finish time and timestamp 0,
     * so its time label is hidden. Unlike the start path, it does not open the options popup.
     */
    private fun saveEndLocation(results: List<GeocodingResponse.Result>?) {
        if (results == null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvEndLocation)?.text =
                mActivity.resources.getString(R.string.title_select_end_location)
            requireView().findViewById<ImageView>(R.id.ivEndLocationOption)?.visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tvEndLocationTime)?.visibility =
                View.GONE
        } else {
            AppConstants.endLocation = Route.EndLocation(
                results[0].formattedAddress, "", 0,
                results[0].geometry!!.location!!.lat, results[0].geometry!!.location!!.lng
            )
            requireView().findViewById<AppCompatTextView>(R.id.tvEndLocation)?.text =
                AppConstants.endLocation?.name
            requireView().findViewById<ImageView>(R.id.ivEndLocationOption)?.visibility = View.VISIBLE

            if (AppConstants.endLocation?.finishTime != "") {
                requireView().findViewById<AppCompatTextView>(R.id.tvEndLocationTime)?.visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.tvEndLocationTime)?.text =
                    "${mActivity.resources.getString(R.string.lbl_at)}${AppConstants.endLocation?.finishTime}"
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.tvEndLocationTime)?.visibility = View.GONE
            }
        }

        if (AppConstants.startLocation != null && AppConstants.endLocation != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvStartEndLocationLbl)
                .setCompoundDrawablesWithIntrinsicBounds(
                    0, 0,
                    R.drawable.ic_green_tick, 0
                )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvStartEndLocationLbl)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0)
        }
    }

    /**
     * Builds a stop from the first geocoding result and the sheet's fields, appends it to
     * AppConstants.stopsList, creating that list when null, and refreshes the list and the stops
     * section. It runs from the sheet's dismiss listener, so it reads whatever the fields hold at
     * that moment.
     */
    private fun saveRouteList(data: List<GeocodingResponse.Result>) {
        val name = data[0].formattedAddress

        val durationText =
            bottomSheetInternal?.findViewById<AppCompatEditText>(R.id.etStopDuration)?.text.toString()

        // A blank duration defaults to 1. Text that is not an integer makes toInt throw
        // NumberFormatException.
        var duration = 1
        if (durationText.trim().isNotEmpty()) {
            duration = durationText.toInt()
        }

        val nickName = bottomSheetInternal?.findViewById<AppCompatEditText>(R.id.etNickname)?.text.toString()
        val requiredToTimeStr =
            bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.text.toString()
        val requiredFromTimeStr =
            bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etAndTime)?.text.toString()

        // Both time strings go through DateTimeUtil.hourMinutesToTimeStamps, and the stop keeps
        // both the text and the converted values.
        val requiredToTime = DateTimeUtil.hourMinutesToTimeStamps(requiredToTimeStr)
        val requiredFromTime = DateTimeUtil.hourMinutesToTimeStamps(requiredFromTimeStr)
        val lat = data[0].geometry!!.location!!.lat
        val long = data[0].geometry!!.location!!.lng

        val stop = Route.Stop(
            name, nickName, null, duration, requiredToTimeStr,
            requiredFromTimeStr, requiredToTime, requiredFromTime, lat, long
        )
        if (AppConstants.stopsList == null)
            AppConstants.stopsList = arrayListOf()
        AppConstants.stopsList?.add(stop)
        requireView().findViewById<RecyclerView>(R.id.rvStops)?.adapter?.notifyDataSetChanged()
        initStopsLayout()
    }

    /**
     * Compares only with the last stop, by exact equality of latitude and longitude, so an earlier
     * stop at the same place is not caught. A null or empty list never counts as the same.
     */
    private fun isRouteSame(results: List<GeocodingResponse.Result>): Boolean {
        if (AppConstants.stopsList == null || AppConstants.stopsList?.size == 0)
            return false
        AppConstants.stopsList?.get(AppConstants.stopsList?.size!! - 1)?.let {
            return it.lat == results[0].geometry!!.location!!.lat && it.long == results[0].geometry!!.location!!.lng
        }
        return false
    }

    /**
     * Rebuilds AppConstants.route from the trimmed name, the current date from DateTimeUtil, and
     * the current start, end and stops, then stores it under ROUTE_OBJ.
     */
    private fun saveRoute() {
        val etRouteName =
            requireView().findViewById<AppCompatEditText>(R.id.etRouteName)
        val routeName = etRouteName.text.toString().trim()
        val routeDate = DateTimeUtil.getSysCurrDate()

        AppConstants.route = Route(
            routeName, routeDate, AppConstants.startLocation, AppConstants.endLocation,
            AppConstants.stopsList
        )
        mActivity.preferenceUtil?.setPrefObject(
            AppConstants.route,
            mActivity.preferenceUtil?.ROUTE_OBJ
        )
    }

    /**
     * Copies the stored route's parts into the shared AppConstants fields. With no stored route
     * all four become null, and the screen then shows its empty prompts.
     */
    private fun initDataFromPreference() {
        AppConstants.route = RouteCredentialUtil.getRouteObj(mActivity)
        AppConstants.startLocation = AppConstants.route?.startLocation
        AppConstants.endLocation = AppConstants.route?.endLocation
        AppConstants.stopsList = AppConstants.route?.stopsList
    }

    /**
     * Draws the name, start and end from AppConstants. The name label gets a tick for any non-null
     * stored name, including an empty one, while the start and end time labels are made visible
     * only when their time text is not empty.
     */
    private fun initStartEndLayouts() {
        val etRouteName =
            requireView().findViewById<AppCompatEditText>(R.id.etRouteName)
        etRouteName.setText(AppConstants.route?.routeName ?: "")
        if (AppConstants.route?.routeName != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvRouteNameLbl)
                .setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_green_tick, 0
                )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvRouteNameLbl)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0)
        }

        if (AppConstants.startLocation != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvStartLocation)?.text =
                AppConstants.startLocation?.name
            requireView().findViewById<ImageView>(R.id.ivStartLocationOption)?.visibility = View.VISIBLE

            if (AppConstants.startLocation?.departTime != "") {
                requireView().findViewById<AppCompatTextView>(R.id.tvStartLocationTime)?.visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.tvStartLocationTime)?.text =
                    "${mActivity.resources.getString(R.string.lbl_at)}${AppConstants.startLocation?.departTime}"
            }

        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvStartLocation)?.text =
                mActivity.resources.getString(R.string.title_select_start_location)

            requireView().findViewById<AppCompatTextView>(R.id.tvStartLocationTime)?.visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.ivStartLocationOption)?.visibility = View.GONE
        }

        if (AppConstants.endLocation != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvEndLocation)?.text =
                AppConstants.endLocation?.name
            requireView().findViewById<ImageView>(R.id.ivEndLocationOption)?.visibility = View.VISIBLE

            if (AppConstants.endLocation?.finishTime != "") {
                requireView().findViewById<AppCompatTextView>(R.id.tvEndLocationTime)?.visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.tvEndLocationTime)?.text =
                    "${mActivity.resources.getString(R.string.lbl_at)}${AppConstants.endLocation?.finishTime}"
            }

        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvEndLocation)?.text =
                mActivity.resources.getString(R.string.title_select_end_location)

            requireView().findViewById<AppCompatTextView>(R.id.tvEndLocationTime)?.visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.ivEndLocationOption)?.visibility = View.GONE
        }

        if (AppConstants.startLocation != null && AppConstants.endLocation != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvStartEndLocationLbl)
                .setCompoundDrawablesWithIntrinsicBounds(
                    0, 0,
                    R.drawable.ic_green_tick, 0
                )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvStartEndLocationLbl)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0)
        }
    }

    /**
     * Switches between the empty-stops card and the list. With a null or empty list the card
     * shows, the list and the small add button hide, and the label gets the error icon; otherwise
     * the reverse happens with a tick. It is internal, so other code in the module can call it
     * after the stop list changes.
     */
    internal fun initStopsLayout() {
        if (AppConstants.stopsList == null || AppConstants.stopsList?.size == 0) {
            requireView().findViewById<MaterialCardView>(R.id.mcvEmptyStops)?.visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvStops)?.visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.fabAddStops)?.visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tvStopsLbl)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error, 0)
        } else {
            requireView().findViewById<MaterialCardView>(R.id.mcvEmptyStops)?.visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.fabAddStops)?.visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvStops)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.tvStopsLbl)
                .setCompoundDrawablesWithIntrinsicBounds(
                    0, 0,
                    R.drawable.ic_green_tick, 0
                )
        }
    }

    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.rvStops)?.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvStops)?.hasFixedSize()
        requireView().findViewById<RecyclerView>(R.id.rvStops)?.isNestedScrollingEnabled = false

        // The adapter receives the activity and this fragment. The list is refreshed here and
        // again after each stop is added in saveRouteList.
        val adapter = ReUseStopAdapter(mActivity, this)
        requireView().findViewById<RecyclerView>(R.id.rvStops)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvStops)?.adapter?.notifyDataSetChanged()
    }

    /**
     * Opens a fresh add-stop sheet for the first result, expanded, and keeps its content view in
     * bottomSheetInternal so onClick can match its controls. The stop is saved when the sheet is
     * dismissed, whether through the add-more button, which then opens another search, or any
     * other dismissal.
     */
    private fun bottomSheetAddStop(results: List<GeocodingResponse.Result>) {
        bottomSheetDialog = BottomSheetDialog(mActivity, R.style.TransparentDialog)
        bottomSheetDialog?.setContentView(R.layout.dialog_add_stop)
        bottomSheetInternal =
            bottomSheetDialog?.findViewById<View>(R.id.design_bottom_sheet)!!
        val bottomSheetBehavior: BottomSheetBehavior<*> =
            BottomSheetBehavior.from(bottomSheetInternal!!)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        bottomSheetDialog?.show()

        bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.tvSelectedStop)?.text =
            results[0].formattedAddress

        bottomSheetDialog?.setOnDismissListener {
            // After a dismissal the dialog is no longer showing, so the check passes and the stop
            // is saved from the sheet's current field values.
            if (!bottomSheetDialog?.isShowing!!) {
                saveRouteList(results)
            }
        }

        bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.setOnClickListener(this)
        bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etAndTime)?.setOnClickListener(this)
        bottomSheetInternal?.findViewById<AppCompatEditText>(R.id.etStopDuration)?.setOnClickListener(this)
        bottomSheetInternal?.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops)
            ?.setOnClickListener(this)
    }
}
