/*
 * Handles notification button actions on a background worker thread. NEXT posts the route
 * notification again for the activity at the given position in the shared
 * AppConstants.activityList. Positions before the last pass false to
 * NotificationUtil.pushRouteNotification, and the last position passes true. DONE clears the app's
 * notifications.
 */
package com.evlanix.pmapps.other

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import com.evlanix.pmapps.util.NotificationUtil

@SuppressLint("Registered")
class NotificationReceiver : IntentService("NotificationIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        try {
            when (intent!!.action) {
                "NEXT" -> {
                    // Bundle.getInt returns 0 when "pos" is absent, so a missing extra shows the
                    // first activity.
                    val position = intent.extras.getInt("pos")
                    // Positions below size-1 take this branch; for example, with 5 activities,
                    // positions 0 to 3 post with the flag false.
                    if (position < AppConstants.activityList?.size!! - 1) {
                        val activity = AppConstants.activityList?.get(position)

                        if (activity != null) {
                            NotificationUtil.pushRouteNotification(
                                baseContext,
                                activity,
                                position,
                                false
                            )
                        }
                    } else if (position == AppConstants.activityList!!.size?.minus(1)) {
                        // Reached only when position equals size-1, so the final activity posts
                        // with the flag true; a position of size or more matches neither branch
                        // and posts nothing.
                        val activity = AppConstants.activityList?.get(position)

                        if (activity != null) {
                            NotificationUtil.pushRouteNotification(
                                baseContext,
                                activity,
                                position,
                                true
                            )
                        }
                    }
                }
                "DONE" -> {
                    val nm = applicationContext
                        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // cancelAll removes every notification this app has posted, not only the route
                    // notification.
                    nm.cancelAll()
                }

            }
        } catch (e: KotlinNullPointerException) {
            // Since Kotlin 1.4 a failing !! throws java.lang.NullPointerException, so a null intent
            // or activityList is not caught here. Other exceptions propagate too.
            e.printStackTrace()
        }
    }
}
