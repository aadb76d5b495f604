/*
 * Shows the shared stop list in AppConstants.stopsList as rows and lets the user delete or edit
 * any stop from its row's options menu. onBindViewHolder fills a row through StopVH.bindView and
 * wires the row's options icon to showStopOptions. Delete removes the entry, while edit opens a
 * bottom sheet that builds a replacement Route.Stop. Both paths change the shared list first, then
 * notify this adapter, then call addStopsFragment.initStopsLayout so the fragment can refresh its
 * own layout. The list is read again on every count and bind, so other code that changes it has to
 * notify this adapter as well.
 */
package com.evlanix.pmapps.ui.adapter

import android.view.Gravity
import android.view.LayoutInflater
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
import com.evlanix.pmapps.ui.fragment.stops.AddStopsFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.DateTimeUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/**
 * mActivity is the context for inflating rows and the host for the popup and the dialog;
 * addStopsFragment is called back after every delete or edit.
 */
class StopAdapter(val mActivity: MainActivity, val addStopsFragment: AddStopsFragment) : RecyclerView.Adapter<StopAdapter.StopVH>(){


    /**
     * The holder keeps no state of its own beyond its view; the menu and edit methods receive the
     * adapter, activity and fragment as arguments instead.
     */
    class StopVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(stop: Route.Stop) {
            val stopText = CommonUtil.locationAddressFormatter(stop.name)
            itemView.findViewById<AppCompatTextView>(R.id.tvStopName).text = stopText
            // Both branches set visibility, because a recycled row still carries the previous
            // stop's visibility; a null or empty nickname hides the label.
            if(stop.nickName.isNullOrEmpty()){
                itemView.findViewById<AppCompatTextView>(R.id.tvNickName).visibility = View.GONE
            }
            else{
                itemView.findViewById<AppCompatTextView>(R.id.tvNickName).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tvNickName).text = stop.nickName
            }

            if(stop.duration != null){
                itemView.findViewById<AppCompatTextView>(R.id.tvTimeDuration).visibility = View.VISIBLE
                // A duration of 15 shows as "15 min"; a null duration hides the label.
                itemView.findViewById<AppCompatTextView>(R.id.tvTimeDuration).text = "${stop.duration} min"
            }
            else{
                itemView.findViewById<AppCompatTextView>(R.id.tvTimeDuration).visibility = View.GONE
            }
        }

        /**
         * position is the row's index in AppConstants.stopsList at the moment of the click, and
         * both menu actions use it directly as the list index.
         */
        fun showStopOptions(mActivity: MainActivity,v: View,position:Int,stopAdapter:StopAdapter,addStopsFragment: AddStopsFragment) {
            val popup = PopupMenu(mActivity, v)
            popup.menuInflater.inflate(R.menu.stop_options_menu, popup.menu)
            popup.gravity = Gravity.END
            // Setting optional icons to not visible on the underlying MenuBuilder keeps any icons
            // declared in the menu resource from appearing in the popup.
            if (popup.menu is MenuBuilder) {
                (popup.menu as MenuBuilder).setOptionalIconsVisible(false)
            }
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.deleteStop -> {
                        popup.dismiss()
                        // The entry is removed from the list before notifyItemRemoved, so
                        // getItemCount already reports the smaller size when RecyclerView
                        // processes the removal.
                        AppConstants.stopsList?.removeAt(position)
                        stopAdapter.notifyItemRemoved(position)
                        addStopsFragment.initStopsLayout()
                        true
                    }
                    R.id.editStop -> {
                        popup.dismiss()
                        val stop = AppConstants.stopsList?.get(position)!!
                        bottomSheetEditStop(stop,position,stopAdapter,mActivity,addStopsFragment)
                        true
                    }

                    else -> {true}
                }
            }
            popup.show()
        }

        /**
         * Opens the nickname_block sheet prefilled from stop. Saving builds a new Route.Stop
         * instead of changing stop and puts it at position in the shared list.
         */
        private fun bottomSheetEditStop(stop:Route.Stop,position: Int,adapter:StopAdapter,activity: MainActivity,fragment: AddStopsFragment) {
            val dialog = BottomSheetDialog(activity, R.style.BottomSheetDialog)
            dialog.setContentView(R.layout.nickname_block)
            val view: View = dialog.findViewById<View>(R.id.design_bottom_sheet)!!
            // this BottomSheetBehavior is to set height
            val behavior = BottomSheetBehavior.from(view)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
            dialog.show()
            view.findViewById<AppCompatTextView>(R.id.tvSelectedStop)?.text = stop.name
            view.findViewById<AppCompatEditText>(R.id.etNickname)?.setText(stop.nickName)
            view.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.text =stop.arriveBetween.toString()
            view.findViewById<AppCompatTextView>(R.id.etAndTime)?.text =stop.andTime.toString()
            // A null duration leaves the field empty; an empty field is saved as 1.
            view.findViewById<AppCompatEditText>(R.id.etStopDuration)?.setText(stop.duration?.toString() ?: "")
            view.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops)?.text = activity.resources.getString(R.string.save_changes)
            view.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops)?.icon = ContextCompat.getDrawable(
                activity,
                R.drawable.ic_save
            )

            // Tapping either time field passes that same text view to
            // DateTimeUtil.openTimePickerDialog, and the save handler later reads the time back
            // from the view's text.
            view.findViewById<AppCompatTextView>(R.id.etArrivedTime).setOnClickListener {
                view.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.also {
                    DateTimeUtil.openTimePickerDialog(activity, it)
                }
            }
            view.findViewById<AppCompatTextView>(R.id.etAndTime).setOnClickListener {
                view.findViewById<AppCompatTextView>(R.id.etAndTime)?.also {
                    DateTimeUtil.openTimePickerDialog(activity, it)
                }
            }


            view.findViewById<ExtendedFloatingActionButton>(R.id.favAddMoreStops)?.setOnClickListener {
                val durationText= view.findViewById<AppCompatEditText>(R.id.etStopDuration)?.text?.toString()
                // Non-empty text is parsed with toInt, so "20" becomes 20.
                val duration = if (durationText.isNullOrEmpty()) 1 else view.findViewById<AppCompatEditText>(R.id.etStopDuration)?.text.toString().toInt()
                // Name, lat and long are copied from the original stop, and the third argument is
                // passed as null. Each time is stored twice, once as the field's text and once
                // converted by hourMinutesToTimeStamps.
                val updatedStop = Route.Stop(stop.name,view.findViewById<AppCompatEditText>(R.id.etNickname)?.text.toString(),null, duration,view.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.text.toString(),
                    view.findViewById<AppCompatTextView>(R.id.etAndTime)?.text.toString(),DateTimeUtil.hourMinutesToTimeStamps(view.findViewById<AppCompatTextView>(R.id.etArrivedTime)?.text.toString()),DateTimeUtil.hourMinutesToTimeStamps(view.findViewById<AppCompatTextView>(R.id.etAndTime)?.text.toString()),stop.lat,stop.long)
                // set replaces the entry in place, so the item count does not change and
                // notifyItemChanged is enough. The list passed as a payload is not read here,
                // because only the two-argument onBindViewHolder is overridden, so the row is
                // fully rebound.
                AppConstants.stopsList?.set(position, updatedStop)
                adapter.notifyItemChanged(position,AppConstants.stopsList )
                fragment.initStopsLayout()
                dialog.dismiss()
            }
        }
    }

    /**
     * Method returns required layout
     */

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopVH {
        // The row is inflated against parent to get its layout params, but is not attached,
        // because RecyclerView attaches rows itself.
        return StopVH(LayoutInflater.from(mActivity).inflate(R.layout.stop_item, parent, false))
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so the adapter shows 0 rows.
        return AppConstants.stopsList?.size ?: 0
    }

    override fun onBindViewHolder(holder: StopVH, position: Int) {
        val  stop: Route.Stop =  AppConstants.stopsList?.get(position)!!
        holder.bindView(stop)

        // Binding again replaces the click listener left on a recycled row's icon, so each
        // listener belongs to the holder currently shown.
        holder.itemView.findViewById<ImageView>(R.id.ivStopOptions).setOnClickListener {
            // adapterPosition is read at click time, not at bind time, so a row that shifted after
            // a delete still passes its current index; a row being removed has none and is ignored.
            if (holder.adapterPosition != RecyclerView.NO_POSITION)
                holder.showStopOptions(mActivity,holder.itemView.findViewById<ImageView>(R.id.ivStopOptions),holder.adapterPosition,this,addStopsFragment)
        }
    }
}
