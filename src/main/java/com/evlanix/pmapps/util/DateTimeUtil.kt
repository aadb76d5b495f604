/*
 * Converts between timestamps, "HH:mm" strings and readable durations, and opens time-picker
 * dialogs. The picker listeners and hourMinutesToTimeStamps all write the chosen time, as today's
 * epoch milliseconds, into the shared AppConstants.millis, and the location-aware picker also
 * copies it, in seconds and as a padded string, onto AppConstants.startLocation or endLocation. A
 * caller reading AppConstants.millis gets whichever of these ran last. All formatting uses the
 * device's default time zone and locale.
 */
package com.evlanix.pmapps.util

import android.annotation.SuppressLint
import android.app.TimePickerDialog
import android.view.View
import android.widget.TextView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.ui.activity.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

object DateTimeUtil {

    @SuppressLint("SimpleDateFormat")
    fun getSysCurrDate(): String {
        val sysDate = Calendar.getInstance().time
        val pattern = "yyyy-MM-dd"
        return SimpleDateFormat(pattern).format(sysDate)
    }

    @SuppressLint("SimpleDateFormat")
    fun getDateFromNextMonth(todayDate: Long): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = Date(todayDate)
        val cal: Calendar = Calendar.getInstance()
        cal.setTime(date)
        // Adds exactly 30 days, not one calendar month, so 31 January plus 30 days lands on 2
        // March outside leap years.
        cal.add(Calendar.DATE, 30)
        return dateFormat.format(cal.time)
    }

    @SuppressLint("SimpleDateFormat")
    fun getDateFromNextYear(todayDate: Long): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = Date(todayDate)
        val cal: Calendar = Calendar.getInstance()
        cal.setTime(date)
        // Adds 365 days, so a start inside a leap year before 29 February ends one calendar day
        // short of the same date next year.
        cal.add(Calendar.DATE, 365)
        return dateFormat.format(cal.time)
    }

    @SuppressLint("SetTextI18n")
    fun openTimePickerDialog(mActivity: MainActivity, view: TextView) {
        val cal = Calendar.getInstance()
        val currentTime = cal.timeInMillis
        val hour = cal[Calendar.HOUR_OF_DAY]
        val minute = cal[Calendar.MINUTE]

        // The listener's hour and minutes shadow the outer values; the text is not zero-padded, so
        // picking 8:05 shows "8:5".
        val timeSetListener =
            TimePickerDialog.OnTimeSetListener { timePicker, hour, minutes ->
                view.text = "$hour:$minutes"
                val cal = Calendar.getInstance()
                cal[Calendar.HOUR_OF_DAY] = hour
                cal[Calendar.MINUTE] = minutes
                cal[Calendar.SECOND] = 0
                cal[Calendar.MILLISECOND] = 0
                // Stores today's date at the chosen time with seconds and milliseconds zeroed,
                // e.g. picking 14:30 gives today's 14:30:00.000 in local time.
                AppConstants.millis = cal.timeInMillis
            }

        // Opens in 24-hour mode, preset to the current hour and minute.
        val timePickerDialog = TimePickerDialog(
            mActivity,
            timeSetListener,
            hour,
            minute,
            true
        )
        timePickerDialog.setTitle("Select Time")
        timePickerDialog.show()
    }

    fun hourMinutesToTimeStamps(time: String): Long {
        if (time.isEmpty()) {
            return 0L
        }
        // Expects "H:mm" style input; a missing part or a non-numeric part throws, since neither
        // split nor toInt is guarded.
        val timeParts = time.split(":")
        val cal = Calendar.getInstance()
        cal[Calendar.HOUR_OF_DAY] = timeParts[0].toInt()
        cal[Calendar.MINUTE] = timeParts[1].toInt()
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        AppConstants.millis = cal.timeInMillis
        // Returns seconds while the shared field gets milliseconds, e.g. "9:30" sets
        // AppConstants.millis to today's 09:30:00.000 and returns that value divided by 1000.
        return cal.timeInMillis / 1000
    }

    @SuppressLint("SetTextI18n")
    fun openTimePickerDialog(mActivity: MainActivity, location: Any?, view: TextView) {
        val cal = Calendar.getInstance()
        val currentTime = cal.timeInMillis
        val hour = cal[Calendar.HOUR_OF_DAY]
        val minute = cal[Calendar.MINUTE]

        val timeSetListener =
            TimePickerDialog.OnTimeSetListener { timePicker, hour, minutes ->
                //set click hour on cal calendar
                val cal = Calendar.getInstance()
                cal[Calendar.HOUR_OF_DAY] = hour
                cal[Calendar.MINUTE] = minutes
                cal[Calendar.SECOND] = 0
                cal[Calendar.MILLISECOND] = 0
                AppConstants.millis = cal.timeInMillis
                // Only the branch matching the runtime type of location runs; any other value,
                // null included, just updates AppConstants.millis.
                if (location is Route.StartLocation) {
                    // Start and end times are zero-padded, e.g. "08:05".
                    AppConstants.startLocation?.departTime =
                        String.format("%02d:%02d", hour, minutes)
                    // Kept in epoch seconds, derived from the milliseconds just computed.
                    AppConstants.startLocation?.departTimeStamp = AppConstants.millis / 1000
                    view.visibility = View.VISIBLE
                    view.text =
                        mActivity.resources.getString(R.string.depart_at) + AppConstants.startLocation?.departTime
                }
                if (location is Route.EndLocation) {
                    AppConstants.endLocation?.finishTime = String.format("%02d:%02d", hour, minutes)
                    AppConstants.endLocation?.finishTimeStamp = AppConstants.millis / 1000
                    view.visibility = View.VISIBLE
                    view.text =
                        mActivity.resources.getString(R.string.arrive_at) + AppConstants.endLocation?.finishTime
                }
            }

        val timePickerDialog = TimePickerDialog(
            mActivity,
            timeSetListener,
            hour,
            minute,
            true
        )
        timePickerDialog.setTitle("Select Time")
        timePickerDialog.show()
    }

    fun convertSecondToHourMinutes(sec: Int): String? {
        // Each unit subtracts what the larger units already count: for 3725 s, days is 0, hours 1
        // and minutes 62 − 60 = 2, giving "1 hr(s),2 min(s)". Leftover seconds are dropped, so 59
        // gives "0 min(s)".
        val days = TimeUnit.SECONDS.toDays(sec.toLong()).toInt()
        val hours = (TimeUnit.SECONDS.toHours(sec.toLong()) - TimeUnit.DAYS.toHours(
            days.toLong()
        ))
        val minutes = (TimeUnit.SECONDS.toMinutes(sec.toLong()) - TimeUnit.DAYS
            .toMinutes(days.toLong()) - TimeUnit.HOURS.toMinutes(hours.toLong()))

        return if (days == 0 && hours == 0L) "$minutes min(s)" else if (days == 0) {
            "$hours hr(s),$minutes min(s)"
        } else {
            // When days are non-zero but hours are zero, the hours are left out, so 86460 s gives
            // "1 day(s), 1 min(s)".
            if (hours == 0L) {
                "$days day(s), $minutes min(s)"
            } else {
                "$days day(s), $hours hr(s),$minutes min(s)"
            }
        }
    }

    fun convertSecondToHHMMSS(sec: Int): String? {
        val days = TimeUnit.SECONDS.toDays(sec.toLong()).toInt()
        val hours = TimeUnit.SECONDS.toHours(sec.toLong()) - days * 24
        // Subtracting total hours times 60 leaves the same remainder as subtracting days and hours
        // separately, e.g. 3725 s gives 62 − 60 = 2 minutes and then 3725 − 3720 = 5 seconds.
        val minutes = TimeUnit.SECONDS.toMinutes(sec.toLong()) - TimeUnit.SECONDS.toHours(sec.toLong()) * 60
        val seconds = TimeUnit.SECONDS.toSeconds(sec.toLong()) - TimeUnit.SECONDS.toMinutes(sec.toLong()) * 60
        val result = mutableListOf<String>()
        // Zero parts are omitted, e.g. 3605 s gives "1h:5s", 90000 s gives "1d:1h", and 0 gives an
        // empty string.
        if (days > 0) {
            result.add("${days}d")
        }
        if (hours > 0L) {
            result.add("${hours}h")
        }
        if (minutes > 0L) {
            result.add("${minutes}m")
        }
        if (seconds > 0L) {
            result.add("${seconds}s")
        }

        return result.joinToString(":")
    }
    fun convertSecToTimeFormat(sec: Int): String? {
        val date: Date?
        var result: String? = null
        // Treats sec as seconds since the Unix epoch and formats it in the device's default time
        // zone on a 12-hour clock with an AM/PM marker, so 0 shows as "12:00 AM" when that zone is
        // UTC.
        date = Date(sec.toLong() * 1000)

        if(sec == 0){
            // To display time in AM/PM format
            val formatter = SimpleDateFormat("hh:mm a")
            result = formatter.format(date)
        }else{
            val formatter = SimpleDateFormat("hh:mm a")
            result = formatter.format(date)
        }
        return result
    }
}
