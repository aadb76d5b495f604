/*
 * Shows a metre count as whole, truncated kilometres (1999 gives "1 Km") and hides the view for
 * null or zero.
 */
package com.evlanix.pmapps.util

import android.view.View
import android.widget.TextView

object MeasurementUtil {
    fun convertMeterToKM(meters: Int?, textView: TextView){
        if (meters == null || meters == 0) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = "${meters/1000} Km"
        }
    }

}
