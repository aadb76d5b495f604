/*
 * Displays a fixed list of TimeLine entries as a vertical timeline, with one route_item row per
 * entry showing the location name and time. Each row's view type comes from
 * TimelineView.getTimeLineViewType, based on its position and the item count. That view type is
 * passed into the holder so initLine can draw the connecting line for that position. The last row
 * also gets a pinpoint marker.
 */
package com.evlanix.pmapps.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.model.TimeLine
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.util.CommonUtil
import com.github.vipulasri.timelineview.TimelineView

class TimelineAdapter(private val mActivity: MainActivity,private val routeList: ArrayList<TimeLine>) : RecyclerView.Adapter<TimelineAdapter.TimeLineVH>(){


    /**
     * viewType is fixed when the holder is created, and it stays correct because RecyclerView only
     * rebinds a holder to items of the same view type.
     */
    class TimeLineVH(itemView: View,private var viewType: Int) : RecyclerView.ViewHolder(itemView) {
        fun bindView(route: TimeLine) {
            itemView.findViewById<AppCompatTextView>(R.id.tvStopName).text = CommonUtil.locationAddressFormatter(route.locationName)
            itemView.findViewById<AppCompatTextView>(R.id.tvStartEndTime).text = route.time
            itemView.findViewById<TimelineView>(R.id.timeline).initLine(viewType)
        }
    }


    /**
     * Method returns required layout
     */

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineVH {
        return TimeLineVH(LayoutInflater.from(mActivity).inflate(R.layout.route_item, parent, false),viewType)
    }
    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }
    override fun getItemCount(): Int {
        return routeList.size
    }

    override fun onBindViewHolder(holder: TimeLineVH, position: Int) {
        holder.bindView(routeList[position])
        // Only the last index gets the pinpoint marker; for a list of size 4 that is position 3.
        if(routeList.size-1 == position){
            holder.itemView.findViewById<TimelineView>(R.id.timeline).marker = ContextCompat.getDrawable(
                mActivity,
                R.drawable.ic_pinpoint_marker
            )
        }
    }
}
