/*
 * Shows a saved route's stops as a vertical timeline in a RecyclerView. Each row's view type comes
 * from TimelineView, based on its position and the item count. The type is handed to the holder,
 * which uses it to shape the line. Binding fills the address and nickname text, then picks a
 * marker icon by position.
 */
package com.evlanix.pmapps.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.model.SavedRoute
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.util.CommonUtil
import com.github.vipulasri.timelineview.TimelineView
import kotlinx.android.synthetic.main.item_time_line.view.*
import java.util.ArrayList

class MoreSavedStopsAdapter(
    private val mActivity: MainActivity,
    private val routeList: ArrayList<SavedRoute.Data.Route>
) : RecyclerView.Adapter<MoreSavedStopsAdapter.TimeLineVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineVH {
        val view = LayoutInflater.from(mActivity).inflate(R.layout.item_time_line, parent, false)
        return TimeLineVH(view, viewType)
    }

    /**
     * The type depends on itemCount, so the first and last rows get types that differ from middle
     * rows.
     */
    override fun getItemViewType(position: Int): Int = TimelineView.getTimeLineViewType(position, itemCount)

    override fun getItemCount(): Int = routeList.size

    override fun onBindViewHolder(holder: TimeLineVH, position: Int) {
        val route = routeList[position]
        holder.bindView(route)
        // Example with three stops: position 0 gets the path icon, 1 the stops icon and 2 the bus
        // icon. A single stop matches the second branch and shows the bus icon.
        if (position > 0 && position < routeList.size - 1) {
            holder.itemView.timeline.marker = ContextCompat.getDrawable(mActivity, R.drawable.img_stops_icon)
        } else if (routeList.size - 1 == position) {
            holder.itemView.timeline.marker = ContextCompat.getDrawable(mActivity, R.drawable.img_bus_in_circle)
        } else {
            holder.itemView.timeline.marker = ContextCompat.getDrawable(mActivity, R.drawable.img_path_icon)
        }
    }

    class TimeLineVH(
        itemView: View,
        private var viewType: Int
    ) : RecyclerView.ViewHolder(itemView) {
        fun bindView(route: SavedRoute.Data.Route) {
            itemView.tvStopName.text = CommonUtil.locationAddressFormatter(route.address)
            // An empty nickname hides its view, leaving only the address in the row.
            if (route.nickname!!.isNotEmpty()) {
                itemView.tvStopNickName?.visibility = View.VISIBLE
                itemView.tvStopNickName.text = route.nickname
            } else {
                itemView.tvStopNickName?.visibility = View.GONE
            }
            // The line shape follows the view type stored when the holder was created.
            itemView.timeline.initLine(viewType)

        }
    }
}
