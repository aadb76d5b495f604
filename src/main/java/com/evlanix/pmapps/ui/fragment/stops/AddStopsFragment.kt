/*
 * Builds one route on screen: a route name, a start location, an end location and an ordered list
 * of stops. A place picked in the Places autocomplete overlay is geocoded by getPlaceDetail, and
 * saveStopsData then stores it as the start, the end or a new stop, depending on
 * AppConstants.CLICKED_LOCATION. That flag must be set before the overlay opens, because the
 * result comes back later through onActivityResult. The route data lives in shared AppConstants
 * fields (route, startLocation, endLocation, stopsList). initDataFromPreference fills them from
 * preferences when the view is created, and saveRoute writes them back. For a stop, a bottom sheet
 * collects nickname, duration and times, and the stop is appended when that sheet is dismissed.
 */
package com.evlanix.pmapps.ui.fragment.stops

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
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

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager

import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.FreeTrialPeriod
import com.evlanix.pmapps.data.RouteCredentialUtil
import com.evlanix.pmapps.data.SubscriptionDetail
import com.evlanix.pmapps.model.GeocodingResponse
import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.other.RouteCallBack
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.ui.adapter.StopAdapter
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
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_add_stops.*

// The callback is optional so the system can recreate the fragment through its no-argument constructor.
class AddStopsFragment(private val routeCallBack: RouteCallBack? = null) : BaseFragment(), View.OnClickListener,
    View.OnTouchListener {

    private lateinit var checkViewEnterAnim: Animation
    // Replaced by a new dialog each time a stop search succeeds, so it refers only to the latest
    // sheet; it is null until the first stop is geocoded.
    private var bottomSheetDialog: BottomSheetDialog? = null
    // Content view of the current stop sheet. onClick matches clicked views against children found
    // through it, and saveRouteList reads the form fields from it, so it must still point at the
    // sheet being dismissed.
    private var bottomSheetInternal: View? = null

    // Place fields requested from the autocomplete overlay; onActivityResult reads only name and
    // address from the result.
    private var fields = listOf(
        Place.Field.ID,
        Place.Field.NAME,
        Place.Field.ADDRESS,
        Place.Field.LAT_LNG,
        Place.Field.PHOTO_METADATAS
    )

    // Query text sent to the geocoding request; set in onActivityResult just before getPlaceDetail
    // is called.
    private var searchAddress: String = ""
    // Becomes the stored name of the picked start, end or stop; it is always the place name, a
    // comma and the address.
    private var searchLabelAddress: String = ""

    // The synthetic view references used below only resolve once this layout has been inflated and
    // returned.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_add_stops, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first, because initStartEndLayouts and initStopsLayout read the AppConstants
        // fields that this call fills.
        initDataFromPreference()
        checkViewEnterAnim = AnimationUtils.loadAnimation(mActivity, R.anim.design_lift_off)
        initStartEndLayouts()
        initStopsLayout()
        initRecyclerView()
        initOnClickListenerViews()
        handlingValidationView()
    }

    // The fragment is the single click listener, and onClick tells the sources apart by comparing
    // view identity.
    private fun initOnClickListenerViews() {
        mcvStartLocation.setOnClickListener(this)
        mcvEndLocation.setOnClickListener(this)
        fabAddStop.setOnClickListener(this)
        ivStartLocationOption.setOnClickListener(this)
        ivEndLocationOption.setOnClickListener(this)
        fabAddStops.setOnClickListener(this)
        fabAddStop.setOnClickListener(this)
        ivBackArrow.setOnClickListener(this)
        fabSaveRoute.setOnClickListener(this)
        // A touch on the background layout hides the keyboard and takes focus off the route name
        // (see onTouch).
        layoutParentLinear.setOnTouchListener(this)
    }

    // Keeps the route name label's icon in step with the field: a check while the field has text,
    // a validation mark while it is empty.
    private fun handlingValidationView() {
        etRouteName?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The text is not trimmed here, so spaces alone show the check, while the save
                // button trims the name before validating it.
                if (s!!.isNotEmpty()) {
                    tvRouteNameLbl.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.check,
                        0
                    )
                } else {
                    tvRouteNameLbl.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_validation,
                        0
                    )
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    // Returning true consumes the touch, so this listener also receives the rest of the gesture;
    // the keyboard is hidden against the touched view's window token.
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val inputManager: InputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(v?.windowToken, 0)
        etRouteName.clearFocus()
        return true
    }

    override fun onClick(view: View?) {

        // The when has no subject, so branches are tested in order and the first match handles the
        // click.
        when {
            view == ivBackArrow -> {
                // The back arrow does not leave the screen itself; it shows the route selection
                // prompt with the err_add_route message.
                CommonUtil.showRouteSelectionValidation(
                    mActivity,
                    mActivity!!.resources.getString(R.string.err_add_route)
                )
            }

            view == fabSaveRoute -> {
                val routeName = etRouteName.text?.trim()
                // Saving requires a non-blank trimmed name, both start and end, and at least one
                // stop; if any of these is missing, only a snackbar is shown.
                if (routeName.isNullOrEmpty() || AppConstants.startLocation == null || AppConstants.endLocation == null || AppConstants.stopsList.isNullOrEmpty()) {
                    CommonUtil.showSnackBar(
                        mActivity,
                        mActivity!!.resources.getString(R.string.err_save_route)
                    )
                } else {
                    // The route is written to the shared field and to preferences before the
                    // callback fires, so the listener sees the new data, and only then does the
                    // screen go back.
                    saveRoute()
                    routeCallBack?.onDataUpdate()
                    mActivity?.onBackPressed()
                }
            }

            view == mcvStartLocation -> {
                // Set before the overlay opens so that saveStopsData later stores the geocoded
                // result as the start location.
                AppConstants.CLICKED_LOCATION = AppConstants.START_LOCATION
                showGoogleAutoLocationSearch()
            }

            view == mcvEndLocation -> {
                AppConstants.CLICKED_LOCATION = AppConstants.END_LOCATION
                showGoogleAutoLocationSearch()
            }

            view == ivStartLocationOption -> {
                showStartLocationOptions(mActivity, ivStartLocationOption)
            }

            view == ivEndLocationOption -> {
                showEndLocationOptions(mActivity, ivEndLocationOption)
            }

            view == fabAddStops || view == fabAddStop -> {
                // Both stop buttons, the one on the empty state and the one by the list, open the
                // search in stop mode.
                AppConstants.CLICKED_LOCATION = AppConstants.STOPS
                showGoogleAutoLocationSearch()
            }

            // Each sheet branch looks its view up again through bottomSheetInternal, so it only
            // matches children of the sheet most recently built.
            view == bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etArrivedTime) -> {
                this.bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.let {
                    DateTimeUtil.openTimePickerDialog(mActivity, it)
                }
            }

            view == bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etAndTime) -> {
                this.bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etAndTime)?.let {
                    DateTimeUtil.openTimePickerDialog(mActivity, it)
                }
            }

            view == bottomSheetInternal?.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops) -> {
                // Dismissing the sheet fires its dismiss listener, which appends the stop being
                // edited; a new search for the next stop then starts.
                if (bottomSheetDialog?.isShowing!!) {
                    bottomSheetDialog?.dismiss()
                }

                AppConstants.CLICKED_LOCATION = AppConstants.STOPS
                showGoogleAutoLocationSearch()
            }
        }
    }

    //region start location options
    private fun showStartLocationOptions(mActivity: MainActivity, view: View) {
        // Anchored to the option icon it was opened from and aligned to its end edge; the icons in
        // the menu items are hidden.
        val popup = PopupMenu(mActivity, view)
        popup.menuInflater.inflate(R.menu.start_location_menu, popup.menu)
        popup.gravity = Gravity.END
        // Hide icons in the popup
        val menu = popup.menu
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(false)
        }
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.setDepartureTime -> {
                    // DateTimeUtil receives the start location object together with the label that
                    // shows its time.
                    DateTimeUtil.openTimePickerDialog(
                        mActivity,
                        AppConstants.startLocation,
                        tvStartLocationTime
                    )
                    popup.dismiss()
                    true
                }
                R.id.deleteStartStop -> {
                    // The shared field is cleared first, so that the validation check inside
                    // saveStartLocation sees the start as missing; the null list then resets the
                    // row to its placeholder.
                    AppConstants.startLocation = null
                    saveStartLocation("", null)
                    popup.dismiss()
                    true
                }
                else ->
                    true
            }
        }

        popup.show()
    }
    //endregion

    //region end location options
    private fun showEndLocationOptions(mActivity: MainActivity, view: View) {
        val popup = PopupMenu(mActivity, view)
        popup.menuInflater.inflate(R.menu.end_location_menu, popup.menu)
        popup.gravity = Gravity.END
        // Hide icons in the popup
        val menu = popup.menu
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(false)
        }
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                // Passes the end location object and its time label to the time picker, the same
                // way the start menu does.
                R.id.setArrivalTime -> {
                    DateTimeUtil.openTimePickerDialog(
                        mActivity,
                        AppConstants.endLocation,
                        tvEndLocationTime
                    )
                    popup.dismiss()
                    true
                }
                R.id.deleteEndStop -> {
                    // Same order as for the start: clear the shared field, then let a null list
                    // reset the end row and the validation icon.
                    AppConstants.endLocation = null
                    saveEndLocation("", null)
                    popup.dismiss()
                    true
                }
                else ->
                    true
            }
        }

        popup.show()
    }
    //endregion

    //region onActivityResult
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 104 is the request code used for the autocomplete overlay
        if (requestCode == 104) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val place: Place? = data?.let { Autocomplete.getPlaceFromIntent(it) }
                    // If the address already contains the name, the query is the address alone.
                    // Example: name "Park" with address "Park, Elm Rd" gives the query "Park, Elm
                    // Rd". If the address does not contain the name, it is prefixed: "Park" with
                    // "Elm Rd" gives "Park, Elm Rd".
                    if (place?.address?.contains(place.name.toString())!!) {
                        searchAddress =
                            place?.address.toString()
                        searchLabelAddress = place?.name.toString() + ", " + place?.address

                    } else {
                        searchAddress =
                            place?.name.toString() + ", " + place?.address.toString()
                        searchLabelAddress = place?.name.toString() + ", " + place?.address
                    }

                    /** Call here place detail api*/
                    getPlaceDetail(searchAddress, searchLabelAddress)
                }

                // On cancel or error only the keyboard is hidden; nothing is stored, and
                // CLICKED_LOCATION keeps its value until the next search.
                Activity.RESULT_CANCELED, AutocompleteActivity.RESULT_ERROR, 16 -> {
                    KeyboardUtil.hideSoftInput(mActivity)
                    // The user canceled the operation or the search failed.
                }
            }
        }
    }
    //endregion

    @SuppressLint("CheckResult")
    private fun getPlaceDetail(address: String, addressLabel: String) {
        val networkUtil = mActivity?.networkUtil

        // When offline, no request is made and no progress indicator is shown; only the network
        // snackbar appears.
        if (networkUtil!!.isConnectionAvailable()) {
            val parameter = HashMap<String, String>()
            parameter["address"] = address
            parameter["key"] = mActivity!!.resources.getString(R.string.google_api_key)
            // Both the key and the value of this parameter carry literal double-quote characters
            // and are sent that way.
            parameter["\"lang\""] = "\"" + LocaleUtil.getLanguage(mActivity) + "\""

            // Shown before subscribing; both the success callback and the error callback hide it
            // again.
            CommonUtil.showProgressShow(mActivity)
            val applicationForRx = PMApps.create(mActivity)
            // The request runs on the application's subscribe scheduler, and results are observed
            // on the main thread because the callbacks update views.
            applicationForRx.restApiGoogle
                .getGetPlaceDetail(parameter)
                .subscribeOn(applicationForRx.subscribeScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    CommonUtil.hideProgressBar()
                    // A successful response with no results is dropped without a message; the
                    // progress bar is still hidden.
                    if (it.isSuccessful && !it.body()?.results.isNullOrEmpty() && it.code() == 200) {

                        // Only the results list travels on; addressLabel, not the geocoder's text,
                        // becomes the stored name.
                        saveStopsData(
                            addressLabel,
                            it.body()?.results ?: throw NullPointerException()
                        )
                    }
                }, {
                    CommonUtil.hideProgressBar()
                    // Any request failure shows the same network message as being offline.
                    CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
                })
        }else{
            CommonUtil.showSnackBar(
                mActivity,
                mActivity!!.resources.getString(R.string.err_network)
            )
        }
    }

    //region google search fragment
    private fun showGoogleAutoLocationSearch() {
        try {
            /* Build the overlay */
            val overlay =
                Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(mActivity)
            // The overlay result returns to onActivityResult with this same request code.
            startActivityForResult(overlay, 104)


        } catch (e: GooglePlayServicesRepairableException) {
            // Google Play Services is either not installed or not up to date.
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            // Google Play Services is not available.
            e.printStackTrace()
        }
    }
    //endregion

    //region save stops data
    private fun saveStopsData(address: String, list: List<GeocodingResponse.Result>) {
        // Routes the geocoded result by the mode set when the search was opened; a mode matching
        // no branch drops the result.
        when {
            AppConstants.CLICKED_LOCATION == AppConstants.START_LOCATION -> {
                saveStartLocation(address, list)
            }
            AppConstants.CLICKED_LOCATION == AppConstants.END_LOCATION -> {
                saveEndLocation(address, list)
            }
            AppConstants.CLICKED_LOCATION == AppConstants.STOPS -> {
                // Stops are added only while the free trial grants full access or a subscription
                // is active; otherwise the result is dropped without a message.
                if (FreeTrialPeriod.isUserAccessibleAllFunc(mActivity) || SubscriptionDetail.isSubscriptionActive(
                        mActivity
                    )
                ) {
                    // Only the last stop is compared, so the same place can appear again as long
                    // as it is not directly after itself.
                    if (!isRouteSame(list))
                        bottomSheetAddStop(address, list)
                    else
                        CommonUtil.showSnackBar(
                            mActivity,
                            mActivity!!.resources.getString(R.string.err_same_stops)
                        )

                }
            }
        }
    }

    // A null list clears the start row; otherwise a StartLocation is built from the first
    // geocoding result, with an empty departure time and a zero timestamp.
    private fun saveStartLocation(address: String, list: List<GeocodingResponse.Result>?) {
        if (list == null) {
            /* Update UI views like text */
            tvStartLocation?.text = mActivity!!.resources.getString(R.string.search_label)
            ivStartLocationOption?.visibility = View.GONE
            tvStartLocationTime?.visibility = View.GONE
        } else {
            /* Update UI views like text and save data into an global object*/
            AppConstants.startLocation = Route.StartLocation(
                address,
                "",
                0L,
                list[0].geometry!!.location!!.lat,
                list[0].geometry!!.location!!.lng
            )

            tvStartLocation?.text =
                CommonUtil.locationAddressFormatter(AppConstants.startLocation?.name)
            // A new start location always has an empty departure time, so this branch is taken
            // only after a time has been set elsewhere; otherwise an earlier time is hidden.
            if (AppConstants.startLocation?.departTime != "") {
                tvStartLocationTime?.visibility = View.VISIBLE
                tvStartLocationTime?.text =
                    mActivity!!.resources.getString(R.string.depart_at) + AppConstants.startLocation?.departTime
            } else {
                tvStartLocationTime?.visibility = View.GONE
            }
            ivStartLocationOption?.visibility = View.VISIBLE
            // The options menu opens right away, offering to set a departure time for the start
            // just picked.
            ivStartLocationOption?.performClick()

        }

        // The shared start/end label shows a check only when both locations are set; this runs for
        // both the set path and the clear path.
        if (AppConstants.startLocation != null && AppConstants.endLocation != null) {
            tvStartEndLocationLbl?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0)
        } else {
            tvStartEndLocationLbl?.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_validation,
                0
            )
        }
    }

    // Same pattern as saveStartLocation, with an arrival time instead, but the options menu does
    // not open automatically here.
    private fun saveEndLocation(address: String, list: List<GeocodingResponse.Result>?) {
        if (list == null) {
            /* Update UI views like text */
            tvEndLocation?.text = mActivity!!.resources.getString(R.string.end_location_lbl)
            ivEndLocationOption?.visibility = View.GONE
            tvEndLocationTime?.visibility = View.GONE

        } else {
            /* Update UI views like text and save data into an global object*/
            AppConstants.endLocation = Route.EndLocation(
                address,
                "",
                0L,
                list[0].geometry!!.location!!.lat,
                list[0].geometry!!.location!!.lng
            )

            tvEndLocation?.text =
                CommonUtil.locationAddressFormatter(AppConstants.endLocation?.name)
            ivEndLocationOption?.visibility = View.VISIBLE

            // Whether the arrival time shows depends on the finishTime of the newly built end
            // location.
            if (AppConstants.endLocation?.finishTime != "") {
                tvEndLocationTime?.visibility = View.VISIBLE
                tvEndLocationTime?.text =
                    mActivity!!.resources.getString(R.string.arrive_at) + AppConstants.endLocation?.finishTime
            } else {
                tvEndLocationTime?.visibility = View.GONE
            }


        }

        if (AppConstants.startLocation != null && AppConstants.endLocation != null) {
            tvStartEndLocationLbl?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0)
        } else {
            tvStartEndLocationLbl?.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_validation,
                0
            )
        }
    }

    private fun saveRouteList(address: String, list: List<GeocodingResponse.Result>) {
        // The duration defaults to 1 when the field is blank; "15" gives 15. The text is read when
        // the sheet is dismissed, so it reflects the last edits.
        val duration = if (bottomSheetInternal?.findViewById<AppCompatEditText>(R.id.etStopDuration)?.text.toString()
                .trim().isNotEmpty()
        )
            bottomSheetInternal?.findViewById<AppCompatEditText>(R.id.etStopDuration)?.text.toString()
                .toInt()
        else
            1



        // Arrival and end times are stored both as the text shown and as timestamps converted by
        // DateTimeUtil; coordinates come from the first geocoding result.
        val stop = Route.Stop(
            address,
            bottomSheetInternal?.findViewById<AppCompatEditText>(R.id.etNickname)?.text.toString(),
            null,
            duration,
            bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.text.toString(),
            bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etAndTime)?.text.toString(),
            DateTimeUtil.hourMinutesToTimeStamps(bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.text.toString()),
            DateTimeUtil.hourMinutesToTimeStamps(bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etAndTime)?.text.toString()),
            list[0].geometry!!.location!!.lat,
            list[0].geometry!!.location!!.lng
        )

        /* Update UI views like text and save data into an global object*/
        if (AppConstants.stopsList == null) {
            // Created on the first stop when the loaded route had no list.
            AppConstants.stopsList = ArrayList()
        }

        AppConstants.stopsList?.add(stop)
        // The adapter is refreshed first, then initStopsLayout switches from the empty state to
        // the list and updates the validation icon.
        rvStops?.adapter?.notifyDataSetChanged()
        initStopsLayout()
    }

    private fun isRouteSame(list: List<GeocodingResponse.Result>): Boolean {
        // With no stops at all nothing counts as a repeat.
        return if (AppConstants.stopsList != null && AppConstants.stopsList?.size!! != 0) {
            val stop =
                AppConstants.stopsList?.get(AppConstants.stopsList!!.size - 1)
            // Coordinates are compared with exact equality against the last stop, so a slightly
            // different geocode of the same spot counts as new.
            stop?.lat == list[0].geometry!!.location!!.lat && stop?.long == list[0].geometry!!.location!!.lng

        } else {
            false
        }
    }
    //endregion

    //region save route into an global object
    private fun saveRoute() {
        // The name is trimmed, the date comes from DateTimeUtil, and the start, end and stops are
        // taken from the shared fields as they stand.
        AppConstants.route = Route(
            etRouteName?.text.toString().trim(),
            DateTimeUtil.getSysCurrDate(),
            AppConstants.startLocation,
            AppConstants.endLocation,
            AppConstants.stopsList
        )
        // Stored under ROUTE_OBJ; initDataFromPreference reads it back through
        // RouteCredentialUtil.getRouteObj on the next visit.
        mActivity.preferenceUtil?.setPrefObject(AppConstants.route, mActivity.preferenceUtil?.ROUTE_OBJ)
    }
    //endregion

    //region initialize data from the preference
    private fun initDataFromPreference() {
        // When nothing is saved, routeObj is null and all four shared fields become null, dropping
        // whatever they held.
        val routeObj = RouteCredentialUtil.getRouteObj(mActivity)
        AppConstants.route = routeObj
        AppConstants.startLocation = routeObj?.startLocation
        AppConstants.endLocation = routeObj?.endLocation
        AppConstants.stopsList = routeObj?.stopsList
    }
    //endregion

    //region initialize start and end layouts
    private fun initStartEndLayouts() {
        etRouteName?.setText(AppConstants.route?.routeName ?: "")
        // A saved name that is present shows the check, matching the watcher's state for a
        // non-empty field.
        if (AppConstants.route?.routeName != null) {
            tvRouteNameLbl?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0)
        } else {
            tvRouteNameLbl?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_validation, 0)
        }
        if (AppConstants.startLocation != null) {
            tvStartLocation?.text =
                CommonUtil.locationAddressFormatter(AppConstants.startLocation?.name)
            ivStartLocationOption?.visibility = View.VISIBLE
            // When the start has an empty departure time, the time view keeps its layout default
            // here instead of being hidden.
            if (AppConstants.startLocation?.departTime != "") {
                tvStartLocationTime?.visibility = View.VISIBLE
                tvStartLocationTime?.text =
                    mActivity!!.resources.getString(R.string.depart_at) + AppConstants.startLocation?.departTime
            }
        } else {
            tvStartLocation?.text = mActivity!!.resources.getString(R.string.search_label)
            tvStartLocationTime?.visibility = View.GONE
            ivStartLocationOption?.visibility = View.GONE
        }
        if (AppConstants.endLocation != null) {
            tvEndLocation?.text =
                CommonUtil.locationAddressFormatter(AppConstants.endLocation?.name)
            ivEndLocationOption?.visibility = View.VISIBLE
            // As with the start, an empty finishTime leaves the time view at its layout default.
            if (AppConstants.endLocation?.finishTime != "") {
                tvEndLocationTime?.visibility = View.VISIBLE
                tvEndLocationTime?.text =
                    mActivity!!.resources.getString(R.string.arrive_at) + AppConstants.endLocation?.finishTime
            }
        } else {
            tvEndLocation?.text = mActivity!!.resources.getString(R.string.end_location_lbl)
            tvEndLocationTime?.visibility = View.GONE
            ivEndLocationOption?.visibility = View.GONE
        }
        // Same rule as after a save: a check only when both start and end exist.
        if (AppConstants.startLocation != null && AppConstants.endLocation != null) {
            tvStartEndLocationLbl?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0)
        } else {
            tvStartEndLocationLbl?.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_validation,
                0
            )
        }
    }
    //endregion

    //region initializing and refreshing layouts
    internal fun initStopsLayout() {
        // Null and an empty list both show the empty-state card and hide the list and its add
        // button; it is called after each added stop and at startup.
        if (AppConstants.stopsList == null || AppConstants.stopsList?.size == 0) {
            mcvEmptyStops?.visibility = View.VISIBLE
            rvStops?.visibility = View.GONE
            fabAddStops?.visibility = View.GONE
            tvStopsLbl.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_validation,
                0
            )
        } else {
            mcvEmptyStops?.visibility = View.GONE
            fabAddStops?.visibility = View.VISIBLE
            rvStops?.visibility = View.VISIBLE
            tvStopsLbl.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check, 0)
        }
    }
    //endregion

    //region initialize recycler view
    private fun initRecyclerView() {
        // A vertical list; nested scrolling is turned off on it.
        val layoutManager = LinearLayoutManager(mActivity)
        rvStops?.layoutManager = layoutManager
        rvStops?.hasFixedSize()
        rvStops?.isNestedScrollingEnabled = false
        // The adapter is given the activity and this fragment.
        val adapter = StopAdapter(mActivity, this)
        rvStops?.adapter = adapter
        rvStops?.adapter?.notifyDataSetChanged()
    }
    //endregion

    //region showing add stop bottom sheet dialog
    private fun bottomSheetAddStop(
        address: String,
        results: List<GeocodingResponse.Result>
    ) {

        /* Finding bottom dialog */
        bottomSheetDialog = BottomSheetDialog(mActivity!!, R.style.AppBottomSheetDialogTheme)
        // A new dialog is built for every stop, and its content is the add-stop form.
        bottomSheetDialog?.setContentView(R.layout.bottom_sheet_layout_add_stop)
        // The Material container view of the sheet; if it is missing, a NullPointerException is
        // thrown.
        bottomSheetInternal =
            bottomSheetDialog?.findViewById<View>(R.id.design_bottom_sheet)
                ?: throw NullPointerException()

        // The sheet opens fully expanded, with an automatic peek height.
        val mBehavior = BottomSheetBehavior.from(bottomSheetInternal!!)
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        mBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO

        /* Show bottom dialog */
        bottomSheetDialog?.show()
        // Shows the geocoder's formatted address of the first result, which may differ from the
        // label that will be stored.
        bottomSheetInternal
            ?.findViewById<AppCompatTextView>(R.id.tvSelectedStop)?.text =
            results[0].formattedAddress

        // The stop is appended whenever the sheet closes and is no longer showing, whether it
        // closed by swipe, by an outside tap or by the add-more button; there is no separate
        // confirm step.
        bottomSheetDialog?.setOnDismissListener {
            if (!bottomSheetDialog?.isShowing!!) {
                saveRouteList(
                    address,
                    results
                )
            }
        }

        // The time fields and the add-more button send their clicks to onClick, which matches them
        // through bottomSheetInternal.
        bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.setOnClickListener(
            this
        )
        bottomSheetInternal?.findViewById<AppCompatTextView>(R.id.etAndTime)?.setOnClickListener(
            this
        )
        // The duration field is registered as well, but no branch in onClick matches it.
        bottomSheetInternal?.findViewById<AppCompatEditText>(R.id.etStopDuration)
            ?.setOnClickListener(this)

        bottomSheetInternal?.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops)
            ?.setOnClickListener(this)
    }
    //endregion
}
