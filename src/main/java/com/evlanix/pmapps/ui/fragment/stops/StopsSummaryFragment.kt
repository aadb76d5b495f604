/*
 * Shows a summary of the stored route and lets the user start navigation or save the route to the
 * server. The layout is inflated in onCreateView, and onViewCreated then wires every view through
 * requireView(), so all view work has to run after inflation. The route name comes from
 * RouteCredentialUtil, and the stop lists come from RouteSummaryAdapter and
 * UnAssignedRouteAdapter. The shared AppConstants values feed both the unassigned-stops section
 * and the save request. Saving turns AppConstants.activityList into a JSON body and posts it
 * through the REST API. The result is handled on the main thread.
 */
package com.evlanix.pmapps.ui.fragment.stops

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.RouteCredentialUtil
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.model.GenericRouteResponse
import com.evlanix.pmapps.model.SavePlaceRequest
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.rest.APIParams
import com.evlanix.pmapps.ui.adapter.RouteSummaryAdapter
import com.evlanix.pmapps.ui.adapter.UnAssignedRouteAdapter
import com.evlanix.pmapps.ui.fragment.BaseFragment
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.map.NavigationFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.DateTimeUtil
import com.evlanix.pmapps.util.LocaleUtil
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.Response

/**
 * Acts as the click listener for the back arrow and the start-navigation button. The save button
 * gets its own lambda in onViewCreated instead.
 */
class StopsSummaryFragment : BaseFragment(), View.OnClickListener {

    /**
     * Runs after onCreateView has returned the inflated layout, so requireView() succeeds here.
     * Calling it before inflation would throw.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLayoutAndRecyclerView()
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabSaveRoute).setOnClickListener {
            saveRoute()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_stops_summary, container, false)
    }

    /**
     * Matches the clicked view by identity against views looked up again from the fragment's root.
     * A click from any other view falls through and does nothing.
     */
    override fun onClick(view: View) {
        when {
            view === requireView().findViewById<ImageView>(R.id.ivBackArrow) -> {
                mActivity!!.onBackPressed()
            }
            view === requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabStartNavigation) -> {
                // Added with a back stack entry, so pressing back returns to this summary.
                fragmentUtil.addFragment(NavigationFragment(),
                    isToBackstack = true,
                    isAnim = true
                )
            }
        }
    }

    /**
     * Fills the header and sets up both lists. A missing route object leaves the title empty
     * rather than failing.
     */
    private fun initLayoutAndRecyclerView() {
        val routeObj = RouteCredentialUtil.getRouteObj(mActivity!!)
        requireView().findViewById<AppCompatTextView>(R.id.routeName)?.text =
            routeObj?.routeName ?: ""
        requireView().findViewById<ImageView>(R.id.ivBackArrow)?.setOnClickListener(this)
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabStartNavigation)
            ?.setOnClickListener(this)
        val linearLayoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.rvRouteSummary)?.layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvRouteSummary)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvRouteSummary)?.isNestedScrollingEnabled = false
        // The adapter is built from the activity alone, and no item list is passed in here.
        val routeSummaryAdapter = RouteSummaryAdapter(mActivity!!)
        requireView().findViewById<RecyclerView>(R.id.rvRouteSummary)?.adapter = routeSummaryAdapter
        requireView().findViewById<RecyclerView>(R.id.rvRouteSummary)?.adapter?.notifyDataSetChanged()
        // The unassigned section is switched on only for a non-null, non-empty list. Otherwise
        // both views keep whatever visibility the layout gives them.
        if (AppConstants.unAssignRoute != null && AppConstants.unAssignRoute?.isNotEmpty() == true) {
            requireView().findViewById<AppCompatTextView>(R.id.tvUARoutesLabel)?.visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvUnAssignedRoute)?.visibility =
                View.VISIBLE
            // A second LinearLayoutManager is created because a LayoutManager can be attached to
            // only one RecyclerView at a time.
            val linearLayoutManager = LinearLayoutManager(mActivity)
            requireView().findViewById<RecyclerView>(R.id.rvUnAssignedRoute)?.layoutManager =
                linearLayoutManager
            requireView().findViewById<RecyclerView>(R.id.rvUnAssignedRoute)?.setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.rvUnAssignedRoute)?.isNestedScrollingEnabled =
                false
            val unAssignedRouteAdapter = UnAssignedRouteAdapter(mActivity!!)
            requireView().findViewById<RecyclerView>(R.id.rvUnAssignedRoute)?.adapter = unAssignedRouteAdapter
            requireView().findViewById<RecyclerView>(R.id.rvUnAssignedRoute)?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The Disposable returned by subscribe is not stored, and the lint warning about that is
     * suppressed.
     */
    @SuppressLint("CheckResult")
    private fun saveRoute() {
        // With no stored route object the method returns silently, sending nothing and showing no
        // message.
        val routeObj = RouteCredentialUtil.getRouteObj(mActivity!!)
        if (routeObj != null) {
            // The network check runs before any request is built, so offline taps only show the
            // error snackbar.
            if (!mActivity!!.networkUtil?.isConnectionAvailable()!!) {
                CommonUtil.showSnackBar(mActivity!!, mActivity!!.resources.getString(R.string.err_network))
                return
            }
            val savePlaceRequestList = arrayListOf<SavePlaceRequest>()
            // Builds one SavePlaceRequest per activity, in list order, with latitude and longitude
            // sent as strings. An empty list yields an empty JSON array, for example three
            // activities produce a three-element array.
            for (routeActivity in AppConstants.activityList!!) {
                savePlaceRequestList.add(
                    SavePlaceRequest(
                        routeActivity.address.locationId,
                        routeActivity.id,
                        routeActivity.address.lat.toString(),
                        routeActivity.address.lon.toString()
                    )
                )
            }
            val jsonElement = Gson().toJsonTree(savePlaceRequestList)
            val parameter: HashMap<String, Any> =
                HashMap()
            // The order of the keys varies with HashMap, which JSON objects do not depend on.
            parameter["userid"] = "${UserCredentialUtil.getUserID(mActivity!!)}"
            parameter[APIParams.ROUTE_NAME] = "${routeObj.routeName}"
            // Sends the current system date as produced by DateTimeUtil.
            parameter[APIParams.FECHA] = DateTimeUtil.getSysCurrDate()
            // The per-stop waiting time is taken from the shared constant and sent as a string.
            parameter[APIParams.TIEMPOESPERA] =
                "${AppConstants.MINUTE_PER_STOPS}"
            // The route option is always sent as the fixed value "1".
            parameter[APIParams.OPCIONESRUTA] = "1"
            // The list goes into the body as a JSON array rather than a string.
            parameter[APIParams.DIRECCIONES] = jsonElement
            parameter["lang"] = LocaleUtil.getLanguage(mActivity!!)
            // The progress indicator shown here is hidden in both the success and the error
            // callback, so it never stays up after the call ends.
            CommonUtil.showProgressShow(mActivity)
            // The map is written as a JSON object, its values escaped.
            val requestJson = Gson().toJson(parameter)
            // The request runs on the scheduler PMApps provides and is observed on the Android
            // main thread, so the snackbar and fragment calls in the callbacks touch views from
            // the UI thread.
            val apps = PMApps.create(mActivity!!)
            // Only rc 0 counts as saved. It clears the stored route and opens HomeFragment without
            // a back stack entry. Any other result shows the server's info text, or an empty
            // snackbar when there is no body. A thrown error hides the progress bar and shows the
            // network error.
            apps.getRestApi().saveRoute(requestJson)
                .subscribeOn(apps.subscribeScheduler()).observeOn(
                    AndroidSchedulers.mainThread()).subscribe(
                    { response: Response<GenericRouteResponse> ->
                        CommonUtil.hideProgressBar()
                        // A response counts as saved only when it is successful, has a body and
                        // that body's rc is 0. A successful response whose body is null falls to
                        // the final branch.
                        if (response.isSuccessful && response.body() != null && response.body()?.rc == 0) {
                            UserCredentialUtil.clearUserRoute(mActivity!!)
                            fragmentUtil.addFragment(HomeFragment(), false, true)
                        } else if (response.isSuccessful && response.body() != null && response.body()?.rc == 4) {
                            CommonUtil.showSnackBar(mActivity!!,
                                (response.body()?.info ?: ""))
                        } else {
                            CommonUtil.showSnackBar(mActivity!!,
                                (response.body()?.info ?: ""))
                        }
                    }, { throwable: Throwable ->
                        CommonUtil.hideProgressBar()
                        CommonUtil.showSnackBar(mActivity!!, mActivity!!.resources.getString(R.string.err_network))
                    })
        }
    }
}
