/*
 * Shows a user's saved routes as a list and handles the actions on each one: viewing its stops,
 * renaming it, reusing it, and deleting it. The adapter inflates one SavedRoutesVH per row and
 * passes it the same savedRouteList instance it counts from, so a holder that edits or removes
 * entries changes what getItemCount reports. A row tap opens a stops sheet. The overflow icon
 * opens a popup menu whose items lead to a rename sheet, a delete sheet, or the reuse flow. Rename
 * and delete go through a confirm sheet, then a REST call, and on an rc of 0 they change the
 * shared list and refresh the whole adapter.
 */
package com.evlanix.pmapps.ui.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.InsetDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.FreeTrialPeriod
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.model.SavedRoute
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.other.RouteCallBack
import com.evlanix.pmapps.rest.APIParams
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.ui.fragment.stops.ReUseRouteFragment
import com.evlanix.pmapps.ui.fragment.subscription.ChoosePlanFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.LocaleUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.ConcurrentModificationException
import org.json.JSONObject

/**
 * Adapter over savedRouteList. Every holder gets this list and recyclerView by reference, so
 * holders can change rows and notify the adapter directly.
 */
class SavedRouteAdapter(
    private var mActivity: MainActivity,
    private val recyclerView: RecyclerView,
    private var savedRouteList: ArrayList<SavedRoute.Data>
) : RecyclerView.Adapter<SavedRouteAdapter.SavedRoutesVH>() {

    /**
     * Inflates item_saved_routes without attaching it to the parent. The adapter's list and
     * RecyclerView are handed on so the holder can edit and refresh them after network calls.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedRoutesVH {
        return SavedRoutesVH(
            LayoutInflater.from(mActivity).inflate(
                R.layout.item_saved_routes, parent, false
            ), recyclerView, savedRouteList
        )
    }

    override fun getItemCount(): Int {
        return savedRouteList.size
    }

    /**
     * Binding is repeated for each position. Click listeners are replaced each time, so a recycled
     * row always acts on its current item.
     */
    override fun onBindViewHolder(holder: SavedRoutesVH, position: Int) {
        holder.bindView(mActivity, savedRouteList[position], position)
    }

    /**
     * Row holder that also performs every action for its item. It keeps references to the shared
     * list and the RecyclerView rather than to the adapter itself, and reaches the adapter through
     * recyclerView.adapter.
     */
    class SavedRoutesVH(
        itemView: View,
        private var recyclerView: RecyclerView,
        private var savedRouteList: ArrayList<SavedRoute.Data>
    ) : RecyclerView.ViewHolder(itemView), RouteCallBack {

        /**
         * RouteCallBack hook that redraws every row, not just this one.
         */
        override fun onDataUpdate() {
            recyclerView.adapter?.notifyDataSetChanged()
        }

        /**
         * Fills a row from one saved route. The first entry of routes is shown as the start and
         * the last entry as the end, so routes must be non-null and hold at least one entry or
         * binding throws. With a single entry, start and end show the same address.
         */
        fun bindView(mActivity: MainActivity, item: SavedRoute.Data, position: Int) {
            itemView.findViewById<AppCompatTextView>(R.id.tvPlaceName).text = item.routeName
            // The !! here also guards the later uses of item.routes on this line and the next one.
            itemView.findViewById<AppCompatTextView>(R.id.tvStartLocation).text =
                CommonUtil.locationAddressFormatter(item.routes!![0].address)
            itemView.findViewById<AppCompatTextView>(R.id.tvEndLocation).text =
                CommonUtil.locationAddressFormatter(item.routes[item.routes.size - 1].address)
            itemView.findViewById<AppCompatTextView>(R.id.tvTime).text = item.tsinsert

            // Tapping anywhere on the row opens the stops sheet for this item.
            itemView.setOnClickListener {
                bottomSheetDialogViewMoreStops(item, mActivity)
            }

            itemView.findViewById<AppCompatImageView>(R.id.tvMoreActions).setOnClickListener {
                showMenu(mActivity, item, itemView.findViewById(R.id.tvMoreActions))
            }
        }

        /**
         * Builds the overflow menu for one route and sends each choice to its flow. The item ids
         * come from route_action_menu.
         */
        private fun showMenu(mActivity: MainActivity, route: SavedRoute.Data, view: View) {
            val popup = PopupMenu(mActivity, view)

            popup.menuInflater.inflate(R.menu.route_action_menu, popup.menu)

            popup.gravity = Gravity.END


            // Showing icons in a PopupMenu needs setOptionalIconsVisible, which exists only on
            // MenuBuilder, so the cast is guarded.
            if (popup.menu is MenuBuilder) {
                val menuBuilder = popup.menu as MenuBuilder
                menuBuilder.setOptionalIconsVisible(true)
                for (item in menuBuilder.visibleItems) {
                    // 8 dp converted to pixels for this screen, for example 16 px at density 2.0.
                    // It is computed inside the loop, but the value is the same for every item.
                    val iconMarginPx =
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            8F,
                            mActivity.resources.displayMetrics
                        )
                            .toInt()

                    // Wraps each icon in an InsetDrawable with equal left and right insets, so the
                    // icon gets space from the edge and from the title. Items without an icon are
                    // left unchanged.
                    if (item.icon != null) {
                        item.icon = InsetDrawable(item.icon, iconMarginPx, 0, iconMarginPx, 0)
                    }
                }
            }

            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.changeRouteName -> {
                        popup.dismiss()
                        bottomSheetDialogModifyRouteName(route, mActivity)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.reuseRoute -> {
                        // Reuse is gated. Users for whom FreeTrialPeriod reports no full access
                        // get the full-screen plan chooser instead.
                        if (FreeTrialPeriod.isUserAccessibleAllFunc(mActivity)) {
                            reUseRoute(mActivity, route)
                        } else {
                            val choosePlanFragment = ChoosePlanFragment(mActivity)
                            choosePlanFragment.setStyle(
                                DialogFragment.STYLE_NORMAL,
                                R.style.AppThemeFullScreenDialog
                            )
                            choosePlanFragment.show(
                                mActivity.supportFragmentManager,
                                "choose_plan"
                            )
                        }
                        return@setOnMenuItemClickListener true
                    }
                    R.id.deleteRoute -> {
                        popup.dismiss()
                        bottomSheetDialogRemoveRoute(route, mActivity)
                        return@setOnMenuItemClickListener true
                    }
                    // Cancel only consumes the click and does nothing else. Ids not listed fall
                    // through and return false, so those clicks are reported as unhandled.
                    R.id.cancel -> {
                        return@setOnMenuItemClickListener true
                    }
                }
                false
            }

            popup.show()

        }

        /**
         * Opens a bottom sheet that lists every entry of the route in order, start and end
         * included, with a button to reuse the route.
         */
        private fun bottomSheetDialogViewMoreStops(route: SavedRoute.Data, mActivity: MainActivity) {

            val dialog = BottomSheetDialog(mActivity, R.style.AppBottomSheetDialogTheme)
            dialog.setContentView(R.layout.bottom_sheet_view_saved_stops)
            // design_bottom_sheet is the Material bottom sheet container. It must be found after
            // setContentView, or the !! throws. Its behavior controls the peek height.
            val bottomSheetInternal: View = dialog.findViewById(R.id.design_bottom_sheet)!!

            val behavior = BottomSheetBehavior.from(bottomSheetInternal)
            dialog.show()
            val mainView = bottomSheetInternal.findViewById<LinearLayout>(R.id.inner)
            // The peek height is applied once, on the first layout pass after show(). The listener
            // removes itself at once, so later layouts do not reset the height.
            mainView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    mainView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    behavior.peekHeight = 800
                }
            })

            // The stops adapter gets its own copy of the entries, so it does not share the saved
            // route's list.
            val savedRoutes = ArrayList<SavedRoute.Data.Route>()
            savedRoutes.addAll(route.routes!!)

            bottomSheetInternal.findViewById<RecyclerView>(R.id.rvMoreSavedStops)?.layoutManager =
                LinearLayoutManager(mActivity)
            bottomSheetInternal.findViewById<RecyclerView>(R.id.rvMoreSavedStops)
                ?.setHasFixedSize(true)
            bottomSheetInternal.findViewById<RecyclerView>(R.id.rvMoreSavedStops)
                ?.isNestedScrollingEnabled = false

            bottomSheetInternal.findViewById<RecyclerView>(R.id.rvMoreSavedStops)?.adapter =
                MoreSavedStopsAdapter(mActivity, savedRoutes)
            bottomSheetInternal.findViewById<RecyclerView>(R.id.rvMoreSavedStops)?.adapter?.notifyDataSetChanged()


            bottomSheetInternal.findViewById<TextView>(R.id.tvPlaceNameBS).text = route.routeName

            // The sheet is dismissed before either branch runs, so the reuse screen or the plan
            // chooser is not shown beneath it. The access check matches the one in the popup menu.
            bottomSheetInternal.findViewById<MaterialButton>(R.id.btnReUseRoute)
                .setOnClickListener {
                    dialog.dismiss()
                    if (FreeTrialPeriod.isUserAccessibleAllFunc(mActivity)) {
                        reUseRoute(mActivity, route)
                    } else {
                        val choosePlanFragment = ChoosePlanFragment(mActivity)
                        choosePlanFragment.setStyle(
                            DialogFragment.STYLE_NORMAL,
                            R.style.AppThemeFullScreenDialog
                        )
                        choosePlanFragment.show(mActivity.supportFragmentManager, "choose_plan")
                    }
                }
        }

        /**
         * Rename sheet. The field starts with the current name, Modify checks that it is not
         * blank, and only then are the sheet closed and the rename request sent.
         */
        private fun bottomSheetDialogModifyRouteName(route: SavedRoute.Data, mActivity: MainActivity) {

            val dialog = BottomSheetDialog(mActivity, R.style.AppBottomSheetDialogTheme)
            dialog.setContentView(R.layout.bottom_sheet_modify_route_name)
            val bottomSheetInternal: View = dialog.findViewById(R.id.design_bottom_sheet)!!

            dialog.show()

            bottomSheetInternal.findViewById<TextInputEditText>(R.id.tieModifyRoute)
                .setText(route.routeName)

            bottomSheetInternal.findViewById<MaterialButton>(R.id.btnCancel)
                .setOnClickListener {
                    dialog.dismiss()
                }

            bottomSheetInternal.findViewById<MaterialButton>(R.id.btnModify)
                .setOnClickListener {
                    if (validationChecked(mActivity, dialog)) {

                        val map = HashMap<String, String>()
                        // The trimmed field text becomes the new name. The same trimmed text is
                        // read again below, so the name sent and the name written into the list
                        // match.
                        map[APIParams.ROUTE_NAME] =
                            "${bottomSheetInternal.findViewById<TextInputEditText>(R.id.tieModifyRoute).text?.toString()?.trim()}"
                        map[APIParams.ROUTE_ID] =
                            "${route.routeId}"
                        map[APIParams.USER_ID] =
                            "${UserCredentialUtil.getUserID(mActivity)}"
                        map["lang"] =
                            "${LocaleUtil.getLanguage(mActivity)}"

                        // The request body is the map as a JSON object
                        val requestBody = JSONObject(map).toString()

                        dialog.dismiss()
                        modifyRoute(
                            activity = mActivity,
                            requestBody = requestBody,
                            routeId = route.routeId!!,
                            routeName = "${bottomSheetInternal.findViewById<TextInputEditText>(R.id.tieModifyRoute).text?.toString()?.trim()}"
                        )

                    }
                }

        }

        /**
         * Delete confirmation sheet. It reuses the recent-place delete layout and swaps in the
         * route-removal message. Confirm closes the sheet and sends the removal request.
         */
        private fun bottomSheetDialogRemoveRoute(route: SavedRoute.Data, mActivity: MainActivity) {

            val dialog = BottomSheetDialog(mActivity, R.style.AppBottomSheetDialogTheme)
            dialog.setContentView(R.layout.bottom_sheet_dialog_delete_recent_place)
            val bottomSheetInternal: View = dialog.findViewById(R.id.design_bottom_sheet)!!

            dialog.show()

            bottomSheetInternal.findViewById<TextView>(R.id.tvDialogMessage).text =
                mActivity.resources.getString(R.string.messageRemoveRoute)

            bottomSheetInternal.findViewById<MaterialButton>(R.id.btnCancel)
                .setOnClickListener {
                    dialog.dismiss()
                }

            bottomSheetInternal.findViewById<MaterialButton>(R.id.btnConfirm)
                .setOnClickListener {

                    dialog.dismiss()

                    val map = HashMap<String, String>()
                    // Keys and values are wrapped in literal quotes, so the map's toString reads
                    // like JSON once the replacement below runs. For example, a user id of 7 and
                    // the lang value each become entries of the form "key":"value", joined by
                    // commas inside braces, in HashMap order.
                    map["\"" + APIParams.ROUTE_ID + "\""] =
                        "\"${route.routeId}\""
                    map["\"" + APIParams.USER_ID + "\""] =
                        "\"${UserCredentialUtil.getUserID(mActivity)}\""
                    map["\"lang\""] =
                        "\"${LocaleUtil.getLanguage(mActivity)}\""

                    // The request body is the map's text form with '=' turned into ':'
                    val requestBody = map.toString().replace("=", ":")

                    removeRoute(
                        activity = mActivity,
                        requestBody = requestBody,
                        route.routeId!!
                    )

                }

        }

        /**
         * Loads a saved route into the shared AppConstants route state, stores it in preferences,
         * and opens ReUseRouteFragment to continue from it.
         */
        private fun reUseRoute(activity: MainActivity, data: SavedRoute.Data) {

            // When routes is empty, startLocation and endLocation are not reassigned and keep
            // their earlier values. Those values then go into the Route built below.
            if (data.routes!!.isNotEmpty()) {
                AppConstants.startLocation = Route.StartLocation(
                    data.routes[0].address, "", 0, data.routes[0].lat!!.toDouble(),
                    data.routes[0].lng!!.toDouble()
                )

                AppConstants.endLocation = Route.EndLocation(
                    data.routes[data.routes.size - 1].address, "", 0,
                    data.routes[data.routes.size - 1].lat!!.toDouble(),
                    data.routes[data.routes.size - 1].lng!!.toDouble()
                )
            }

            AppConstants.stopsList = ArrayList()
            // Only the entries between the first and the last become stops. With 4 entries,
            // indices 1 and 2 are added. With 2 or fewer entries, stopsList stays empty.
            for (i in 0 until data.routes.size) {
                if (i > 0 && i < data.routes.size - 1) {
                    AppConstants.stopsList?.add(
                        Route.Stop(
                            data.routes[i].address, data.routes[i].nickname
                                ?: "", null, 1, "", "", 0, 0,
                            data.routes[i].lat!!.toDouble(),
                            data.routes[i].lng!!.toDouble()
                        )
                    )
                }
            }

            // Built after the three AppConstants fields are set, because it reads them.
            AppConstants.route = Route(
                data.routeName, data.date, AppConstants.startLocation,
                AppConstants.endLocation,
                AppConstants.stopsList
            )

            // The route is saved under ROUTE_OBJ before the fragment opens, so it is stored by the
            // time the fragment is added.
            if (activity.preferenceUtil != null) {
                activity.preferenceUtil?.setPrefObject(
                    AppConstants.route,
                    activity.preferenceUtil?.ROUTE_OBJ
                )
            }

            // Load fragment
            activity.fragmentUtil?.addFragment(ReUseRouteFragment(), true, true)

        }

        /**
         * Sends the rename request. On success it updates the in-memory entries so the list shows
         * the new name without refetching.
         */
        @SuppressLint("CheckResult")
        private fun modifyRoute(
            activity: MainActivity,
            requestBody: String,
            routeId: String,
            routeName: String
        ) {
            // Offline, no request is made. Only the network error message is shown.
            if (activity.networkUtil?.isConnectionAvailable()!!) {

                CommonUtil.showProgressShow(activity)

                // The request runs on the app's subscribe scheduler, and the result is delivered
                // on the main thread, because the callbacks touch views and the adapter.
                val apps = PMApps.create(activity)
                apps.getRestApi()
                    .editRouteName(requestBody)
                    .subscribeOn(apps.subscribeScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            CommonUtil.hideProgressBar()
                            if (it.isSuccessful && it.body() != null) {
                                // An rc of 0 marks success. Any other rc, or an unsuccessful or
                                // empty HTTP response, only shows the server's info text, or an
                                // empty message when there is none.
                                if (it.body()?.rc == 0) {

                                    // Every entry with a matching routeId is renamed, not only the
                                    // first.
                                    for (data in savedRouteList) {
                                        if (data.routeId == routeId) {
                                            data.routeName = routeName
                                        }
                                    }

                                    recyclerView.adapter?.notifyDataSetChanged()

                                    CommonUtil.showSnackBar(
                                        activity,
                                        "${it.body()?.info}"
                                    )
                                } else {
                                    CommonUtil.showSnackBar(activity, it.body()?.info ?: "")
                                }
                            } else {
                                CommonUtil.showSnackBar(activity, it.body()?.info ?: "")
                            }
                        },
                        {
                            // Transport or parsing errors reach this handler. They hide the
                            // progress indicator and show the generic network error.
                            CommonUtil.hideProgressBar()
                            CommonUtil.showSnackBar(activity, activity.resources.getString(R.string.err_network))
                        })

            } else {
                CommonUtil.showSnackBar(
                    activity,
                    activity.resources.getString(R.string.err_network)
                )
            }
        }

        /**
         * Sends the delete request. On an rc of 0 it drops the matching entries from the shared
         * list and refreshes, so the row disappears and getItemCount shrinks.
         */
        @SuppressLint("CheckResult")
        private fun removeRoute(activity: MainActivity, requestBody: String, routeId: String) {

            // Same connectivity gate and messages as modifyRoute.
            if (activity.networkUtil?.isConnectionAvailable()!!) {

                CommonUtil.showProgressShow(activity)

                val apps = PMApps.create(activity)
                apps.getRestApi()
                    .removeRoute(requestBody)
                    .subscribeOn(apps.subscribeScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            CommonUtil.hideProgressBar()
                            if (it.isSuccessful && it.body() != null) {
                                if (it.body()?.rc == 0) {

                                    // Entries are removed from savedRouteList inside its own for
                                    // loop, which can raise ConcurrentModificationException. It is
                                    // caught and printed so the refresh and snackbar below still
                                    // run. Removals made before it was thrown remain in effect.
                                    try {
                                        for (data in savedRouteList) {
                                            if (data.routeId == routeId) {
                                                savedRouteList.remove(data)
                                            }
                                        }
                                    } catch (c: ConcurrentModificationException) {
                                        c.printStackTrace()
                                    }

                                    // A full refresh is needed because the list's size may have
                                    // changed. Position-based notifications would need the removed
                                    // index, which is not tracked here.
                                    recyclerView.adapter?.notifyDataSetChanged()

                                    CommonUtil.showSnackBar(
                                        activity,
                                        it.body()?.info ?: ""
                                    )
                                } else {
                                    CommonUtil.showSnackBar(activity, it.body()?.info ?: "")
                                }
                            } else {
                                CommonUtil.showSnackBar(activity, it.body()?.info ?: "")
                            }
                        }, {
                            CommonUtil.hideProgressBar()
                            CommonUtil.showSnackBar(activity, activity.resources.getString(R.string.err_network))
                        })

            } else {
                CommonUtil.showSnackBar(
                    activity,
                    activity.resources.getString(R.string.err_network)
                )
            }
        }

        /**
         * Checks the rename field found through the dialog. A blank or whitespace-only name, such
         * as "   ", sets the error on the layout and returns false, which keeps the sheet open. A
         * missing field reads as "null" and passes.
         */
        private fun validationChecked(activity: MainActivity, dialog: BottomSheetDialog): Boolean {
            val etRouteName = dialog.findViewById<TextInputEditText>(R.id.tieModifyRoute)
            val tilRouteName = dialog.findViewById<TextInputLayout>(R.id.tilModifyRoute)

            if (etRouteName?.text.toString().trim().isEmpty()) {
                tilRouteName?.isErrorEnabled = true
                tilRouteName?.error = activity.getString(R.string.error_route_name)

                return false
            }
            return true
        }

    }

}
