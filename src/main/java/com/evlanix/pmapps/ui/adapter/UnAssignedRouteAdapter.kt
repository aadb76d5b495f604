/*
 * Shows the stops held in the shared AppConstants.unAssignRoute list as a vertical timeline, one
 * row per stop with its formatted name and its reason in parentheses. The row count and each bound
 * row both read that shared list directly, so changes to it appear only after the adapter is
 * notified. getItemViewType asks TimelineView for a type from the position and the count, and the
 * holder keeps that type to draw its line segment.
 */
package com.evlanix.pmapps.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.model.graphhopper.GHRouteSolutionResponse
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.util.CommonUtil
import com.github.vipulasri.timelineview.TimelineView

class UnAssignedRouteAdapter(
    private val mActivity: MainActivity,
) : RecyclerView.Adapter<UnAssignedRouteAdapter.TimeLineVH>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineVH =
        TimeLineVH(
            LayoutInflater.from(mActivity).inflate(R.layout.item_unassigned_route, parent, false),
            viewType
        )


    override fun getItemViewType(position: Int): Int =
        TimelineView.getTimeLineViewType(position, itemCount)

    /**
     * A null list gives zero rows rather than an error.
     */
    override fun getItemCount(): Int = AppConstants.unAssignRoute?.size ?: 0

    override fun onBindViewHolder(holder: TimeLineVH, position: Int) {
        // A null entry at this position skips binding, so the recycled row keeps its previous
        // contents.
        AppConstants.unAssignRoute?.get(position)?.run { holder.bindView(this) }
    }


    class TimeLineVH(itemView: View, private var viewType: Int) :
        RecyclerView.ViewHolder(itemView) {

        fun bindView(unassignedStop: GHRouteSolutionResponse.Solution.Unassigned.UnAssignedStop) {
            // The type passed here comes from getItemViewType, so the first and last rows get
            // their end-of-line shape.
            itemView.findViewById<TimelineView>(R.id.timeline).initLine(viewType)
            itemView.findViewById<AppCompatTextView>(R.id.tvUAStopName).text =
                CommonUtil.locationAddressFormatter(unassignedStop.id)
            itemView.findViewById<AppCompatTextView>(R.id.tvUAReason).text = "(${unassignedStop.reason})"
        }

    }
}
