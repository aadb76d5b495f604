package com.evlanix.pmapps

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amalbit.trail.RouteOverlayView
import com.evlanix.pmapps.data.RouteCredentialUtil
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.other.NotificationReceiver
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.map.NavigationFragment
import com.evlanix.pmapps.ui.fragment.stops.StopsSummaryFragment
import com.evlanix.pmapps.util.DateTimeUtil
import com.evlanix.pmapps.util.PreferenceUtil
import com.evlanix.stubserver.BackendStub
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Optimise on Home (GraphHopper stand-in: great-circle metres at 50 km/h), the stops summary, saving the
 * optimised route, the navigation screen and the route notification. Legs: Sol→Mayor 343 m / 25 s,
 * Mayor→Prado 1305 m / 94 s, Prado→Bernabéu 4379 m / 315 s, Sol→Prado 1042 m / 75 s; each stop takes 1 min.
 */
class OptimiseTest : AppTestBase() {
    /**
     * Departure time in epoch seconds; clock multiplies by 1000 before formatting, and stop
     * windows are given as offsets from this value.
     */
    private val depart = 1_800_000_000L
    private val solAddr = "Puerta del Sol, 28013 Madrid, Spain"
    private val mayorAddr = "Plaza Mayor, 28012 Madrid, Spain"
    private val pradoAddr = "Calle de Ruiz de Alarcón, 23, 28014 Madrid, Spain"
    private val endAddr = "Av. de Concha Espina, 1, 28036 Madrid, Spain"

    /**
     * Positional Stop arguments; from and to are the stop's time window in seconds, and with the
     * default 0 for both the stop is served, as the first test shows.
     */
    private fun mayor(from: Long = 0, to: Long = 0) = Route.Stop(mayorAddr, "", null, 1, "", "", from, to, 40.415363, -3.707398)
    private fun prado(from: Long = 0, to: Long = 0) = Route.Stop(pradoAddr, "Museum", null, 1, "", "", from, to, 40.413780, -3.692127)

    /** Stores Sol → [stops] → Bernabéu leaving at [depart] as AddStopsFragment does, logs in and taps optimise on Home. */
    private fun optimise(vararg stops: Route.Stop, name: String = "Madrid") {
        // Starts at SOL's coordinates leaving at depart; the end location's time is 0.
        val route = Route(name, "2024-05-01", Route.StartLocation(solAddr, "", depart, 40.416775, -3.703790),
            Route.EndLocation(endAddr, "", 0L, 40.453054, -3.688344), arrayListOf(*stops))
        // Stored before the login, so the Home created by launchLoggedIn reads it at start.
        PreferenceUtil(RuntimeEnvironment.getApplication()).let { it.setPrefObject(route, it.ROUTE_OBJ) }
        launchLoggedIn()
        click(find(R.id.fabOptimize))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility
    /**
     * Uses the default time zone and locale with a 12-hour pattern, so each expected time matches
     * the app's text on the same JVM.
     */
    private fun clock(sec: Long) = SimpleDateFormat("hh:mm a").format(Date(sec * 1000))

    @Test
    fun optimiseOpensSummaryInOptimisedOrder() {
        // The stops are stored with prado() before mayor(), yet the summary lists Mayor first: it
        // follows the solver's order.
        optimise(prado(), mayor())
        assertTrue(currentFragment() is StopsSummaryFragment)
        assertEquals("Madrid", find<TextView>(R.id.routeName).text.toString())
        val rv = find<RecyclerView>(R.id.rvRouteSummary)
        assertEquals(listOf(" Puerta del Sol", " Plaza Mayor", " Calle de Ruiz de Alarcón", " Av. de Concha Espina"),
            (0..3).map { row(rv, it).text(R.id.tvStopName).substringBefore('\n') })
        // A stop with an empty nickname shows its address in the nickname column; start and end
        // show nothing.
        assertEquals(listOf("", mayorAddr, "Museum", ""), (0..3).map { row(rv, it).text(R.id.tvStopNickName) })
        assertEquals(View.GONE, find<View>(R.id.tvUARoutesLabel).visibility)
        assertEquals(View.GONE, find<View>(R.id.rvUnAssignedRoute).visibility)
    }

    @Test
    fun summaryRowsWithTimeWindowAndUnassignedStop() {
        // Prado opens an hour after departure (served early, then waits); Mayor's window closed before departure.
        optimise(prado(depart + 3600, depart + 7200), mayor(depart - 7200, depart - 3600))
        val rv = find<RecyclerView>(R.id.rvRouteSummary)
        // Three rows: start, prado() and end; mayor()'s window closed an hour before departure, so
        // it is left out.
        assertEquals(3, rv.adapter!!.itemCount)
        val start = row(rv, 0)
        assertEquals(View.GONE, start.shown(R.id.tvArriveTime))
        // The start row has only a departure time, equal to depart.
        assertEquals(clock(depart), start.text(R.id.tvEndTime))
        assertEquals(View.GONE, start.shown(R.id.tvDistance))
        assertEquals(View.INVISIBLE, start.shown(R.id.tvEarlyArrive))
        val stop = row(rv, 1)
        assertEquals("Museum", stop.text(R.id.tvStopNickName))
        // Arrival at prado() is depart + 75, the SOL-to-prado() leg.
        assertEquals(clock(depart + 75), stop.text(R.id.tvArriveTime))
        // Its window opens at depart + 3600, and one minute of service ends the visit at depart +
        // 3660.
        assertEquals(clock(depart + 3660), stop.text(R.id.tvEndTime))
        // The waiting figure is 3660 − 75 = 3585 s, from arrival to leaving, waiting plus service.
        assertEquals(DateUtils.formatElapsedTime(3585), stop.text(R.id.tvWaitingTime))
        // Early by 3600 − 75 = 3525 s, shown as 58m:45s.
        assertEquals("( 58m:45s early )", stop.text(R.id.tvEarlyArrive))
        // 1042 m shows as "1 Km".
        assertEquals("1 Km", stop.text(R.id.tvDistance))
        val end = row(rv, 2)
        // The end is reached 315 s after leaving prado().
        assertEquals(clock(depart + 3660 + 315), end.text(R.id.tvArriveTime))
        assertEquals(View.GONE, end.shown(R.id.tvEndTime))
        // "5 Km" fits the 1042 + 4379 = 5421 m covered since departure rather than the 4379 m of
        // the last leg.
        assertEquals("5 Km", end.text(R.id.tvDistance))

        assertEquals(View.VISIBLE, find<View>(R.id.tvUARoutesLabel).visibility)
        val unassigned = find<RecyclerView>(R.id.rvUnAssignedRoute)
        assertEquals(1, unassigned.adapter!!.itemCount)
        assertEquals(" Plaza Mayor\n 28012 Madrid, Spain", row(unassigned, 0).text(R.id.tvUAStopName))
        // The stop left out is listed apart with the reason given by the solver's answer.
        assertEquals("(cannot be visited within time window)", row(unassigned, 0).text(R.id.tvUAReason))
    }

    @Test
    fun optimiseErrorsAndTrialGate() {
        // A route without stops can't be solved: the job's answer holds a hint, and the app shows it.
        optimise()
        // Optimising with no stops ends with the hint from the job's answer in the snackbar and
        // leaves Home in place.
        assertEquals("Request must contain services", snackbarText())
        assertTrue(currentFragment() is HomeFragment)
        // Lets the snackbar time out before the next message is checked.
        settle(5000)

        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps the current network so it can be restored for the trial step.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        // Expanding the map reveals the small optimise button, a second way to start optimising.
        click(find(R.id.ivExpandMap))
        click(find(R.id.fabOptimizeMini))
        // Offline, the app shows the network error and stays on Home.
        assertEquals(activity.getString(R.string.err_network), snackbarText())
        assertTrue(currentFragment() is HomeFragment)

        // Eight days after registering the trial is over: the plans are offered instead.
        connectivity.setActiveNetworkInfo(network)
        BackendStub.ageRegistration(UserCredentialUtil.getUserID(activity)!!, 8)
        // The new start reads the aged registration, so optimising now offers the plans over Home.
        launch()
        click(find(R.id.fabOptimize))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("choose_plan"))
        assertTrue(currentFragment() is HomeFragment)
    }

    @Test
    fun saveOptimisedRoute() {
        // A name with brackets, an equals sign and quotes must reach the backend unchanged.
        optimise(prado(), mayor(), name = "Madrid (centre) = \"A\"")
        BackendStub.reset() // the server no longer knows the user: its info is shown, nothing is cleared
        click(find(R.id.fabSaveRoute))
        // The backend's message for an unknown user is shown, and the summary and stored route are
        // left as they were.
        assertEquals("Unknown user", snackbarText())
        assertTrue(currentFragment() is StopsSummaryFragment)
        assertNotNull(RouteCredentialUtil.getRouteObj(activity))

        registerUser() // the same user id again
        click(find(R.id.fabSaveRoute))
        // A successful save returns to Home and clears the stored route.
        assertTrue(currentFragment() is HomeFragment)
        assertNull(RouteCredentialUtil.getRouteObj(activity))
        // Reads the user's routes back from the backend; the route just saved is the first entry.
        val saved = backend("routes/getUserRoutes.php", "{\"userid\":\"${UserCredentialUtil.getUserID(activity)}\"}")
            .getAsJsonArray("data")[0].asJsonObject
        assertEquals("Madrid (centre) = \"A\"", saved["nombreRuta"].asString)
        val stops = saved.getAsJsonArray("ruta").map { it.asJsonObject }
        // Stops are saved in the optimised order, start and end included.
        assertEquals(listOf(solAddr, mayorAddr, pradoAddr, endAddr), stops.map { it["addr"].asString })
        // Nicknames are saved as the summary shows them, mayor()'s address included.
        assertEquals(listOf("", mayorAddr, "Museum", ""), stops.map { it["nickname"].asString })
        // The latitude is saved as text without the trailing zero the source constant has.
        assertEquals("40.41378", stops[2]["lat"].asString)
    }

    @Test
    fun durationsKeepWholeDays() {
        // 86460 = 86400 + 60: one day and one minute, with no hours part.
        assertEquals("1 day(s), 1 min(s)", DateTimeUtil.convertSecondToHourMinutes(86460))
        // 90060 = 86400 + 3600 + 60: day, hour and minute are all shown.
        assertEquals("1 day(s), 1 hr(s),1 min(s)", DateTimeUtil.convertSecondToHourMinutes(90060))
        // 90000 = 86400 + 3600 in the short form.
        assertEquals("1d:1h", DateTimeUtil.convertSecondToHHMMSS(90000))
        // 3525 s = 58 × 60 + 45, the early figure of the summary test.
        assertEquals("58m:45s", DateTimeUtil.convertSecondToHHMMSS(3525))
    }

    /** Opens the navigation screen from the summary and lets the map load and the camera settle. */
    private fun navigate(): NavigationFragment {
        optimise(prado(), mayor())
        // Starts navigation from the summary; one second of looper time lets the map load and the
        // camera move.
        click(find(R.id.fabStartNavigation))
        settle(1000)
        return currentFragment() as NavigationFragment
    }

    @Test
    fun navigationShowsRouteAndOpensMaps() {
        val nav = navigate()
        // The markers are titled with the addresses in the optimised order.
        assertEquals(listOf(solAddr, mayorAddr, pradoAddr, endAddr), nav.gMap!!.markers.map { it.title })
        // The overlay holds one route of 6 points, starting at the start location and ending at
        // the end location.
        val trail = find<RouteOverlayView>(R.id.mapOverlayView).routes.single().latLngs
        assertEquals(6, trail.size)
        assertEquals(LatLng(40.416775, -3.70379), trail.first())
        assertEquals(LatLng(40.453054, -3.688344), trail.last())

        val rv = find<RecyclerView>(R.id.rvRoutePreviews)
        // One card per stop, start and end included.
        assertEquals(4, rv.adapter!!.itemCount)
        // The start card hides the nickname view.
        assertEquals(View.GONE, row(rv, 0).shown(R.id.tvNickNameNav))
        val card = row(rv, 2)
        // Stop numbers count from 1, so position 2 shows "3".
        assertEquals("3", card.text(R.id.tvStopNumber))
        assertEquals(pradoAddr, card.text(R.id.tvStartPlace))
        assertEquals("Museum", card.text(R.id.tvNickNameNav))
        assertEquals("1 min(s)", card.text(R.id.tvEstTime))
        assertEquals("1 Km", card.text(R.id.tvDistance))
        assertEquals("7 min(s)", row(rv, 3).text(R.id.tvEstTime))

        // The card's button starts the Maps app with a navigation query made of the stop's
        // latitude and longitude, and moves the route notification to that stop.
        click(row(rv, 2).findViewById(R.id.fabOpenGMap))
        val maps = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.google.android.apps.maps", maps.`package`)
        assertEquals("google.navigation:q=40.41378,-3.692127", maps.dataString)
        assertEquals("3.", notification().text(R.id.tvPosition))

        // A card view used again for the first stop hides the time and distance it showed.
        @Suppress("UNCHECKED_CAST")
        (rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(rv.getChildViewHolder(card), 0)
        assertEquals(View.GONE, card.shown(R.id.tvEstTime))
        assertEquals(View.GONE, card.shown(R.id.tvDistance))
        assertEquals("1", card.text(R.id.tvStopNumber))
    }

    private fun notificationManager() = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The route notification's custom view, as the shade would show it. */
    private fun notification(): View =
        shadowOf(notificationManager()).allNotifications.single().contentView.apply(activity, FrameLayout(activity))

    /** Taps the notification's button; the service it starts runs to the end. */
    private fun tapNotificationButton() {
        // The button's pending intent starts a service, which Robolectric records instead of
        // running.
        notification().findViewById<View>(R.id.tvDoneOrFinish).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Creates and starts the recorded service by hand, so its handling of the tap actually
        // runs.
        Robolectric.buildService(NotificationReceiver::class.java, intent).create().startCommand(0, 1)
        // Idles every looper, including any background ones the service posts to, so the updated
        // notification is posted before it is read.
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
    }

    @Test
    fun routeNotificationNextAndDone() {
        navigate()
        // Opening Maps for the second card sets the notification to position 2 with the finish
        // label.
        click(row(find(R.id.rvRoutePreviews), 1).findViewById(R.id.fabOpenGMap))
        notification().let {
            assertEquals("2.", it.text(R.id.tvPosition))
            assertEquals("Plaza Mayor", it.text(R.id.tvPlaceName))
            assertEquals(" 28012 Madrid, Spain", it.text(R.id.tvPlaceAddress))
            assertEquals(activity.getString(R.string.finish), it.text(R.id.tvDoneOrFinish))
        }
        // Each tap advances the notification by one stop.
        tapNotificationButton()
        assertEquals("3.", notification().text(R.id.tvPosition))
        assertEquals("Calle de Ruiz de Alarcón", notification().text(R.id.tvPlaceName))
        tapNotificationButton()
        notification().let {
            assertEquals("4.", it.text(R.id.tvPosition))
            // At the last stop the button label changes to done.
            assertEquals(activity.getString(R.string.done), it.text(R.id.tvDoneOrFinish))
        }
        tapNotificationButton()
        // Tapping done removes the route notification.
        assertTrue(shadowOf(notificationManager()).allNotifications.isEmpty())
    }
}
