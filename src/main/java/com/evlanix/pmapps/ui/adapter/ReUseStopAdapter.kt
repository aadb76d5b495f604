/*
 * Shows the stops held in the shared AppConstants.stopsList as a RecyclerView list and lets the
 * user edit or delete each one. The adapter reads rows straight from that list, and each row's
 * options button opens a popup in the view holder. Delete removes the entry in place. Edit opens a
 * bottom sheet whose save button replaces the entry with a rebuilt Route.Stop. Both actions change
 * the list first, then notify this adapter, then call initStopsLayout on the fragment, so the
 * list, the rows and the fragment stay in step.
 */
package com.evlanix.pmapps.ui.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.ui.fragment.stops.ReUseRouteFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.DateTimeUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/**
 * Holds no list of its own: item count and bound data both come from AppConstants.stopsList, so
 * every change to that list must be followed by a notify call here.
 */
class ReUseStopAdapter(
    val mActivity: MainActivity,
    val reUseRouteFragment: ReUseRouteFragment
) : RecyclerView.Adapter<ReUseStopAdapter.StopVH>() {

    /**
     * Keeps no cached view references; each call looks its views up again with findViewById.
     */
    class StopVH(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Fills one row. The nickname and duration views are hidden when there is no value, so a
         * reused row never keeps text from an earlier stop.
         */
        fun bindView(stop: Route.Stop) {
            itemView.findViewById<AppCompatTextView>(R.id.tvStopName).text = CommonUtil.locationAddressFormatter(stop.name)
            if (!stop.nickName.isNullOrEmpty()) {
                itemView.findViewById<AppCompatTextView>(R.id.tvNickName).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tvNickName).text = stop.nickName
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvNickName).visibility = View.GONE
            }
            val timeDuration = stop.duration
            if (timeDuration != null) {
                itemView.findViewById<AppCompatTextView>(R.id.tvTimeDuration).visibility = View.VISIBLE
                // A duration of 15 shows as "15 min".
                itemView.findViewById<AppCompatTextView>(R.id.tvTimeDuration).text = "$timeDuration min"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvTimeDuration).visibility = View.GONE
            }
        }

        /**
         * Takes the adapter and fragment as parameters because a nested class has no access to the
         * outer instance.
         */
        fun showStopOptions(
            mActivity: MainActivity,
            v: View,
            position: Int,
            stopAdapter: ReUseStopAdapter,
            reUseRouteFragment: ReUseRouteFragment
        ) {
            val popupMenu = PopupMenu(mActivity, v)
            popupMenu.menuInflater.inflate(R.menu.menu_stop_options, popupMenu.menu)
            popupMenu.gravity = Gravity.END
            // Hides menu icons only when the menu is the AppCompat MenuBuilder implementation; any
            // other menu type is left as it is.
            if (popupMenu.menu is MenuBuilder) {
                (popupMenu.menu as MenuBuilder).setOptionalIconsVisible(false)
            }
            popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
                when (menuItem.itemId) {
                    R.id.editStop -> {
                        popupMenu.dismiss()
                        bottomSheetEditStop(
                            AppConstants.stopsList!![position]!!,
                            position,
                            stopAdapter,
                            mActivity,
                            reUseRouteFragment
                        )
                    }
                    R.id.deleteStop -> {
                        popupMenu.dismiss()
                        // The list is shortened before notifyItemRemoved so that getItemCount
                        // already matches when RecyclerView recounts.
                        AppConstants.stopsList?.removeAt(position)
                        stopAdapter.notifyItemRemoved(position)
                        reUseRouteFragment.initStopsLayout()
                    }
                }
                // Returning true marks every click as handled, including items not matched above.
                true
            }
            popupMenu.show()
        }

        /**
         * Edits the stop at position. The form is filled from the current stop, and saving writes
         * a new object over that index.
         */
        private fun bottomSheetEditStop(
            stop: Route.Stop,
            position: Int,
            stopAdapter: ReUseStopAdapter,
            mActivity: MainActivity,
            reUseRouteFragment: ReUseRouteFragment
        ) {
            val bottomSheetDialog = BottomSheetDialog(mActivity, R.style.BottomSheetDialogTheme)
            bottomSheetDialog.setContentView(R.layout.layout_modal_bottom_edit_sheet)
            // design_bottom_sheet is the Material container id inside BottomSheetDialog; it is
            // needed to reach the sheet's behavior.
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // Expanding fully with an automatic peek height keeps the whole form visible, so the
            // edit fields are not cut off at the peek height.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
            bottomSheetDialog.show()

            bottomSheet.findViewById<AppCompatTextView>(R.id.tvSelectedStop)?.text = stop.name
            bottomSheet.findViewById<AppCompatEditText>(R.id.etNickname)?.setText(stop.nickName)
            bottomSheet.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.text = "${stop.arriveBetween}"
            bottomSheet.findViewById<AppCompatTextView>(R.id.etAndTime)?.text = "${stop.andTime}"
            // A null duration leaves the field empty, which saves as 1.
            bottomSheet.findViewById<AppCompatEditText>(R.id.etStopDuration)?.setText("${stop.duration ?: ""}")

            // Relabels the shared sheet's add button as an edit action with an edit icon.
            bottomSheet.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops)?.text = mActivity.resources.getString(R.string.edit_stop)
            bottomSheet.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops)?.icon = ContextCompat.getDrawable(mActivity, R.drawable.ic_edit)

            // Each time field is handed to the time picker helper as the view that receives the
            // chosen time.
            bottomSheet.findViewById<AppCompatTextView>(R.id.etArrivedTime).setOnClickListener {
                bottomSheet.findViewById<AppCompatTextView?>(R.id.etArrivedTime)?.let {
                    DateTimeUtil.openTimePickerDialog(mActivity, it)
                }
            }
            bottomSheet.findViewById<AppCompatTextView>(R.id.etAndTime).setOnClickListener {
                bottomSheet.findViewById<AppCompatTextView?>(R.id.etAndTime)?.let {
                    DateTimeUtil.openTimePickerDialog(mActivity, it)
                }
            }
            bottomSheet.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops)?.setOnClickListener {
                // An empty duration defaults to 1
                val duration = if (bottomSheet.findViewById<AppCompatEditText?>(R.id.etStopDuration)?.text.isNullOrEmpty())
                    1
                else
                    bottomSheet.findViewById<AppCompatEditText?>(R.id.etStopDuration)?.text?.toString()?.toInt() ?: 1
                // Name, lat and long are copied unchanged. Nickname, duration and both times come
                // from the form. Each time is stored both as its text and as the timestamp derived
                // from that same text.
                val updatedStop = Route.Stop(
                    stop.name,
                    "${bottomSheet.findViewById<AppCompatEditText?>(R.id.etNickname)?.text}",
                    null,
                    duration,
                    "${bottomSheet.findViewById<AppCompatTextView?>(R.id.etArrivedTime)?.text}",
                    "${bottomSheet.findViewById<AppCompatTextView?>(R.id.etAndTime)?.text}",
                    DateTimeUtil.hourMinutesToTimeStamps("${bottomSheet.findViewById<AppCompatTextView?>(R.id.etArrivedTime)?.text}"),
                    DateTimeUtil.hourMinutesToTimeStamps("${bottomSheet.findViewById<AppCompatTextView?>(R.id.etAndTime)?.text}"),
                    stop.lat,
                    stop.long
                )
                // Replaces the entry in place, so the list length and other rows are unchanged.
                AppConstants.stopsList?.set(position, updatedStop)
                // This adapter does not override the payload variant of onBindViewHolder, so the
                // payload is ignored and the row is fully rebound.
                stopAdapter.notifyItemChanged(position, AppConstants.stopsList)
                reUseRouteFragment.initStopsLayout()
                bottomSheetDialog.dismiss()
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopVH {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // still given so layout params resolve.
        return StopVH(LayoutInflater.from(mActivity).inflate(R.layout.rv_item_stop_address, parent, false))
    }

    override fun getItemCount(): Int {
        // A null shared list shows as zero rows instead of failing.
        return AppConstants.stopsList?.size ?: 0
    }

    /**
     * A null entry in the list stops binding with an exception, so the list must hold no nulls in
     * visible positions.
     */
    override fun onBindViewHolder(holder: StopVH, position: Int) {
        val stop = AppConstants.stopsList!![position]
        if (stop != null) {
            holder.bindView(stop)
        }else {
            throw NullPointerException()
        }
        // A new listener is set on every bind, replacing the one from the row's previous data.
        holder.itemView.findViewById<ImageView>(R.id.ivStopOptions).setOnClickListener {
            // Uses adapterPosition at click time, not the bound position, so the popup acts on the
            // row's current index after earlier rows were removed or moved. It is NO_POSITION (-1)
            // while the row is being removed, and then the tap is ignored.
            if (holder.adapterPosition != RecyclerView.NO_POSITION)
                holder.showStopOptions(mActivity, holder.itemView.findViewById<ImageView>(R.id.ivStopOptions), holder.adapterPosition, this, reUseRouteFragment)
        }
    }
}
