/*
 * Posts a single route-stop notification and launches Google Maps navigation to that stop.
 * pushRouteNotification builds a custom RemoteViews layout with the stop number, name and address.
 * Its button holds a pending intent that sends DONE or NEXT to NotificationReceiver as a service.
 * It makes sure the channel exists, clears earlier notifications from this app and posts with a
 * fresh id from a shared counter.
 */
package com.evlanix.pmapps.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.evlanix.pmapps.R
import com.evlanix.pmapps.model.graphhopper.GHRouteSolutionResponse
import com.evlanix.pmapps.ui.activity.MainActivity

import java.util.concurrent.atomic.AtomicInteger

object NotificationUtil {

    fun pushRouteNotification(
        context: Context,
        activity: GHRouteSolutionResponse.Solution.Route.Activity,
        position: Int,
        isLastStop: Boolean
    ) {
        val layout = RemoteViews(context.packageName, R.layout.layout_notification)

        // Navigation opens before the notification is built, using the stop's lat and lon in a
        // google.navigation query that starts turn-by-turn guidance.
        showMap(context, "google.navigation:q=${activity.address.lat},${activity.address.lon}")

        // The last stop sends DONE with pos 0. Otherwise NEXT carries the next index, position+1.
        if (isLastStop) {
            layout.setTextViewText(R.id.tvDoneOrFinish, context.resources.getString(R.string.done))
            val intent = Intent(context, com.evlanix.pmapps.other.NotificationReceiver::class.java)
            intent.action = "DONE"
            intent.putExtra("pos", 0)
            // Intents with the same action and request code 0 share one pending intent;
            // FLAG_UPDATE_CURRENT replaces its pos extra with the newest value.
            layout.setOnClickPendingIntent (R.id.tvDoneOrFinish, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            layout.setTextViewText(R.id.tvDoneOrFinish, context.resources.getString(R.string.finish))
            val intent = Intent(context, com.evlanix.pmapps.other.NotificationReceiver::class.java)
            intent.action = "NEXT"
            intent.putExtra("pos", position+1)
            layout.setOnClickPendingIntent (R.id.tvDoneOrFinish, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        }
        val locationId = activity.locationId
        // Splits at the first comma only: "Cafe,Main St, Town" gives name "Cafe" and address "Main
        // St, Town". locationId must not be null.
        val nameAndAddress = locationId!!.split(",".toRegex(), 2).toTypedArray()
        // Numbers are shown one-based: position 0 shows "1.".
        layout.setTextViewText(R.id.tvPosition, (position+1).toString()+".")

        // Without a comma there is no second part; the name is still set, but the address text is
        // left unset.
        try {
            layout.setTextViewText(R.id.tvPlaceName, nameAndAddress[0])
            layout.setTextViewText(R.id.tvPlaceAddress, nameAndAddress[1])
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
        }

        // Called on every push, because on API 26+ the channel must exist before anything is
        // posted to it.
        createNotificationChannel(context)
        // This channel id must match the one created in createNotificationChannel.
        val builder = NotificationCompat.Builder(context, "PMApps")
            .setSmallIcon(R.drawable.ic_app)
            .setColor(ContextCompat.getColor(context, R.color.secondary))
            .setColorized(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(layout)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(
                        context,
                        MainActivity::class.java
                    ),
                    0
                )
            ) //Set the intent that will fire when the user taps the notification
            .setAutoCancel(true) //Close the notification after it's selected by the user.

        with(NotificationManagerCompat.from(context)) {
            // Clearing first leaves only this stop's notification showing, since each post uses a
            // new id.
            cancelAll()
            notify(getNotificationID(), builder.build())
        }
    }

    private fun createNotificationChannel(context:Context) {
        // Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel("PMApps", "PMApps", importance)
            mChannel.description = "Route Navigation"
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Shared across calls; the first id handed out is 1.
     */
    private val notificationId = AtomicInteger(0)

    private fun getNotificationID(): Int {
        return notificationId.incrementAndGet()
    }

    // show google map to the user
    private fun showMap(context: Context, url: String) {
        val gmmIntentUri = Uri.parse(url)
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Targets the Google Maps app directly rather than offering a chooser.
        mapIntent.setPackage("com.google.android.apps.maps")
        // Required to start an activity from a context that may not be an Activity.
        mapIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(mapIntent)
    }

}
