/*
 * Shows the stops of a GraphHopper route solution as a vertical timeline list. Rows are read from
 * the shared AppConstants.activityList, not from data passed into the adapter. The adapter sizes
 * itself from that list and asks TimelineView for a line type per position, so the first and last
 * rows draw their line ends differently. Each row's holder fills the stop name, id, arrival and
 * departure times, wait, distance and early arrival, then picks a marker by activity type. The
 * list must be filled before layout and stay in step with the notify calls RecyclerView requires.
 */
package com.evlanix.pmapps.ui.adapter

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.model.graphhopper.GHRouteSolutionResponse
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.DateTimeUtil
import com.evlanix.pmapps.util.MeasurementUtil
import com.github.vipulasri.timelineview.TimelineView
import kotlinx.android.synthetic.main.item_timeline.view.*

class RouteSummaryAdapter(private val mActivity: MainActivity) :
    RecyclerView.Adapter<RouteSummaryAdapter.TimeLineVH>() {
    // The viewType from getItemViewType is kept in the holder because TimelineView needs it to
    // draw this row's line ends.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineVH {
        val view =
            LayoutInflater.from(mActivity).inflate(R.layout.item_timeline, parent, false)
        return TimeLineVH(view, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        // The line type comes from position and count; for example, with 3 stops, position 0 is
        // treated as the start and position 2 as the end.
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so nothing is shown until the list is set.
        return AppConstants.activityList?.size ?: 0
    }

    override fun onBindViewHolder(holder: TimeLineVH, position: Int) {
        // Indexing here depends on getItemCount reading the same shared list at the same moment.
        holder.bindView(AppConstants.activityList?.get(position), position, mActivity)
    }

    class TimeLineVH(itemView: View, private var viewType: Int) :
        RecyclerView.ViewHolder(itemView) {
        fun bindView(
            activity: GHRouteSolutionResponse.Solution.Route.Activity?,
            position: Int,
            mActivity: MainActivity
        ) {
            // The line style comes from the view type fixed at creation, and RecyclerView only
            // reuses holders for rows of the same type.
            itemView.timeline.initLine(viewType)

            itemView.tvStopName?.let { textView ->
                textView.text = CommonUtil.locationAddressFormatter(activity?.address?.locationId)
            }
            itemView.tvStopNickName?.let { textView ->
                textView.text = activity?.id ?: ""
            }

            // The first row is the starting point, so its arrival time is hidden; later rows show
            // arrTime in seconds, formatted as a clock time.
            if (position > 0) {
                itemView.tvStopName?.let { textView ->
                    textView.text =
                        CommonUtil.locationAddressFormatter(activity?.address?.locationId)
                }
                itemView.tvArriveTime?.let { textView ->
                    textView.visibility = View.VISIBLE
                }
                itemView.tvArriveTime?.let { textView ->
                    textView.text =
                        activity?.let {
                            DateTimeUtil.convertSecToTimeFormat(
                                it.arrTime
                            )
                        }
                }

            } else {
                itemView.tvArriveTime?.let { textView ->
                    textView.visibility = View.GONE
                }
            }

            // Only the last row hides the departure time; with 4 stops, only position 3 takes this
            // branch, and every other row shows endTime.
            if (AppConstants.activityList != null &&
                AppConstants.activityList!!.size - 1 == position
            ) {
                itemView.tvStopName?.let { textView ->
                    textView.text =
                        CommonUtil.locationAddressFormatter(activity?.address?.locationId)
                }
                itemView.tvEndTime?.let { textView ->
                    textView.visibility = View.GONE
                }
            } else {
                itemView.tvEndTime?.let { textView ->
                    textView.visibility = View.VISIBLE
                }
                itemView.tvEndTime?.let { textView ->
                    textView.text =
                        activity?.let {
                            DateTimeUtil.convertSecToTimeFormat(
                                activity.endTime
                            )
                        }
                }
            }
            // The wait is departure minus arrival in seconds, shown only when positive and an
            // arrival exists; arrTime 3600 and endTime 4500 give 900, which formatElapsedTime
            // shows as 15:00. INVISIBLE keeps the row's spacing.
            if (activity?.endTime!! - activity.arrTime > 0 && activity.arrTime > 0) {
                val waitingTime = activity.endTime - activity.arrTime
                itemView.tvWaitingTime?.let { textView ->
                    textView.visibility = View.VISIBLE
                }
                itemView.tvWaitingTime?.let { textView ->
                    textView.text = DateUtils.formatElapsedTime(waitingTime.toLong())
                }
            } else {
                itemView.tvWaitingTime?.let { textView ->
                    textView.visibility = View.INVISIBLE
                }
            }
            // convertMeterToKM writes the formatted distance into the TextView itself; GONE
            // removes the space when distance is zero.
            if (activity.distance > 0) {
                itemView.tvDistance?.let { textView ->
                    textView.visibility = View.VISIBLE
                }
                MeasurementUtil.convertMeterToKM(
                    activity.distance,
                    itemView.tvDistance
                )
            } else {
                itemView.tvDistance?.let { textView ->
                    textView.visibility = View.GONE
                }
            }
            // A positive waitingTime is shown in brackets as time arrived early; INVISIBLE keeps
            // the layout stable when there is none.
            if (activity.waitingTime > 0) {
                itemView.tvEarlyArrive?.let { textView ->
                    textView.visibility = View.VISIBLE
                    textView.text =
                        "( " + DateTimeUtil.convertSecondToHHMMSS(activity.waitingTime) + " early )"
                }
            } else {
                itemView.tvEarlyArrive?.let { textView ->
                    textView.visibility = View.INVISIBLE
                }
            }

            // Types other than these three leave the marker as it was, so a recycled holder keeps
            // the previous row's marker.
            when (activity.type) {
                "service" -> {
                    itemView.timeline.setMarker(
                        ContextCompat.getDrawable(
                            mActivity,
                            R.drawable.route_waypoint_marker
                        )
                    )
                }
                "start" -> {
                    itemView.timeline.setMarker(
                        ContextCompat.getDrawable(
                            mActivity,
                            R.drawable.ic_marker
                        )
                    )
                }
                "end" -> {
                    itemView.timeline.setMarker(
                        ContextCompat.getDrawable(
                            mActivity,
                            R.drawable.ic_go_end_icon
                        )
                    )
                }
            }
        }
    }
}
