/*
 * Shows the user's saved routes in a RecyclerView and loads them from the REST API one page at a
 * time. View setup fetches the first page, and a scroll listener fetches the next whenever the
 * last row becomes visible; isLoading and page together decide whether a request goes out. Each
 * successful response is appended to savedRoutesList, the same list the adapter was given, and the
 * adapter is told to redraw. When the fragment is shown again, it restores the status bar colour
 * and toolbar, partly clears the stored user route and notifies the optional callback.
 */
package com.evlanix.pmapps.ui.fragment.nav_panel

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.model.SavedRoute
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.other.RouteCallBack
import com.evlanix.pmapps.ui.adapter.SavedRouteAdapter
import com.evlanix.pmapps.ui.fragment.BaseFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.LocaleUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Lists saved routes page by page; page is the next page to fetch, and 0 means no further pages
 * are requested. The callback is optional so the system can recreate the fragment through its
 * no-argument constructor.
 */
class SavedRoutesFragment(private val routeCallBack: RouteCallBack? = null) : BaseFragment(), View.OnClickListener {

    /**
     * Captured in initRecyclerView from the RecyclerView; the scroll listener reads it with !! so
     * it must be set before any scroll event arrives.
     */
    var linearLayoutManager: LinearLayoutManager? = null
        private set
    private var isLoading: Boolean = false
    /**
     * Lives on the fragment, so it survives view recreation; the adapter holds this same instance,
     * so appending to it is how new rows reach the screen.
     */
    private var savedRoutesList = ArrayList<SavedRoute.Data>()
    private var page: Int = 1
    /**
     * Stays true until one page has loaded, so the empty view appears only when the very first
     * request brings nothing back.
     */
    private var shouldShowEmptyView = true
    /** The page request in flight; disposed with the view, as its handlers read the view. */
    private var routesRequest: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for statusBarColor to take effect on the
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = mActivity.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(mActivity, R.color.saved_routes_status_bar)
        }
        return inflater.inflate(R.layout.fragment_saved_routes, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar()
        initRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // load the next page once the last item becomes visible
        requireView().findViewById<RecyclerView>(R.id.rvSavedRoutesList)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (requireView().findViewById<RecyclerView>(R.id.rvSavedRoutesList) != null) {
                        if (requireView().findViewById<RecyclerView>(R.id.rvSavedRoutesList).adapter != null) {
                            // isLoading blocks a second request while one is in flight; it is
                            // cleared in the success and error handlers and when offline.
                            if (!isLoading) {
                                // Matches only when the last visible row is the adapter's last
                                // item, e.g. position 19 with 20 items loaded.
                                if (linearLayoutManager!!.findLastVisibleItemPosition() == requireView().findViewById<RecyclerView>(
                                        R.id.rvSavedRoutesList
                                    ).adapter!!.itemCount - 1
                                ) {
                                    isLoading = true
                                    if (page > 0) {
                                        fetchRoutes(page)
                                    }
                                }
                            }
                        }
                    }
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        routesRequest?.dispose()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Acts only when the fragment becomes visible while still attached to its activity.
        if (!hidden && isAdded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window: Window = mActivity.window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(mActivity, R.color.saved_routes_status_bar)
            }
            initToolbar()
            // Runs on every reshow, so the callback is notified after the partial clear has been
            // applied.
            UserCredentialUtil.partialClearUserRoute(mActivity)
            routeCallBack?.onDataUpdate()
        }
    }

    private fun initToolbar() {
        requireView().findViewById<TextView>(R.id.tvScreenTitle).apply {
            visibility = View.VISIBLE
            text = mActivity.resources.getString(R.string.saved_routes_title)
        }

        requireView().findViewById<ImageView>(R.id.ivBackArrow)
            .apply {
                visibility = View.VISIBLE
                setOnClickListener(this@SavedRoutesFragment)
            }

        requireView().findViewById<ImageView>(R.id.ivSetting)
            .setOnClickListener(this@SavedRoutesFragment)
    }

    override fun onClick(view: View?) {
        if (view == requireView().findViewById<ImageView>(R.id.ivBackArrow)) {
            mActivity.onBackPressed()
        } else if (view == requireView().findViewById<ImageView>(R.id.ivSetting)) {
            Toast.makeText(mActivity, "Setting", Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("CheckResult")
    internal fun fetchRoutes(page: Int) {
        when {
            // The connection check decides between sending a request and showing the network error
            // at once; offline, page stays unchanged, so the next scroll to the end asks for the
            // same page again.
            mActivity.networkUtil?.isConnectionAvailable()!! -> {
                CommonUtil.showProgressShow(mActivity)
                // the request body is the map's toString() with '=' turned into ':'
                val requestBody =
                    HashMap<String, String>().apply {
                        // With user 42 on page 3, the map prints as {"userid"="42", "pagina"="3",
                        // ...} and is sent as {"userid":"42", "pagina":"3", ...}; key order
                        // follows the HashMap.
                        put("\"userid\"", "\"${UserCredentialUtil.getUserID(mActivity)}\"")
                        put("\"registros\"", "\"${AppConstants.RECORD_PER_PAGE}\"")
                        put("\"pagina\"", "\"$page\"")
                        put("\"lang\"", "\"${LocaleUtil.getLanguage(mActivity)}\"")
                    }.toString().replace("=", ":")
                val pmApps = PMApps.create(mActivity)
                routesRequest = pmApps.restApi.fetchRoutes(requestBody)
                    .subscribeOn(pmApps.subscribeScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        CommonUtil.hideProgressBar()
                        isLoading = false
                        // A page counts as loaded only with an HTTP success, a non-null body and
                        // rc equal to 0.
                        if (response.isSuccessful && response.body() != null && response.body()?.rc == 0) {
                            shouldShowEmptyView = false
                            // Inside the lambda this.page is the fragment field, not the
                            // parameter, so the stored page moves from 1 to 2 after the first
                            // load.
                            this@SavedRoutesFragment.page = this.page + 1
                            response.body()?.data?.let { data ->
                                prepareRouteList(data)
                            }
                        } else {
                            // Any other response ends paging, since with page at 0 neither the
                            // scroll listener nor initRecyclerView requests again. Example: page 1
                            // loads, then page 2 returns a non-zero rc, so page becomes 0 and the
                            // empty view stays hidden because a page already loaded.
                            this@SavedRoutesFragment.page = 0
                            if (shouldShowEmptyView) {
                                requireView().findViewById<FrameLayout>(R.id.flEmptyView)
                                    .visibility = View.VISIBLE
                            }
                        }
                    }, {
                        // A network error leaves page as it was, so reaching the end again retries
                        // the same page.
                        CommonUtil.hideProgressBar()
                        isLoading = false
                        CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
                    })
            }
            else -> {
                isLoading = false
                CommonUtil.showSnackBar(
                    mActivity,
                    mActivity.resources.getString(R.string.err_network)
                )
            }
        }
    }

    private fun initRecyclerView() {
        val mLayoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.rvSavedRoutesList)
            .apply {
                layoutManager = mLayoutManager
                linearLayoutManager =
                    requireView().findViewById<RecyclerView>(R.id.rvSavedRoutesList).layoutManager as LinearLayoutManager
                hasFixedSize()
                // Inside apply, this is the RecyclerView itself, passed to the adapter together
                // with the shared savedRoutesList.
                requireView().findViewById<RecyclerView>(R.id.rvSavedRoutesList).adapter =
                    SavedRouteAdapter(
                        mActivity,
                        this,
                        savedRoutesList
                    )
            }
        // After view recreation, page still holds the next page to fetch, so loading resumes
        // there; once paging has ended, nothing is requested.
        if (page > 0) {
            fetchRoutes(this.page)
        }
    }

    private fun prepareRouteList(data: ArrayList<SavedRoute.Data>) {
        savedRoutesList.addAll(data)
        // The adapter already holds savedRoutesList, so a full refresh after appending is what
        // shows the new rows.
        requireView().findViewById<RecyclerView>(R.id.rvSavedRoutesList)?.adapter?.notifyDataSetChanged()
    }

}
