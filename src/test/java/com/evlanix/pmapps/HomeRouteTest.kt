package com.evlanix.pmapps

import android.Manifest
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.data.RouteCredentialUtil
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.map.PreviewMapFragment
import com.evlanix.pmapps.ui.fragment.stops.AddStopsFragment
import com.evlanix.pmapps.ui.fragment.subscription.ChoosePlanFragment
import com.evlanix.pmapps.util.PreferenceUtil
import com.evlanix.stubserver.BackendStub
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.math.roundToInt

/** Steps on the route screens shared by HomeRouteTest and AddStopsTest. */
abstract class RouteTestBase : AppTestBase() {
    companion object {
        // Places of stubs/com/evlanix/stubserver/places.tsv (the Geocoding stand-in's answers).
        val SOL = 40.416775 to -3.703790
        val MAYOR = 40.415363 to -3.707398
        val PRADO = 40.413780 to -3.692127
        val CATALUNYA = 41.387015 to 2.170047
    }

    /**
     * Searches the whole activity, not only the screen on top as onScreen does.
     */
    fun text(id: Int) = find<TextView>(id).text.toString()

    /** The newest showing dialog that holds a view [id]. */
    fun dialogWith(id: Int): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

    fun setTime(hour: Int, minute: Int) {
        // Assumes the newest dialog is the time picker; the cast fails otherwise.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        // The positive button hands the picked time to the app's listener, as a tap on OK does.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun markers(mapId: Int): List<Pair<Double, Double>> {
        var map: GoogleMap? = null
        // The callback only runs once the looper idles, so map stays null until then; the !! fails
        // if the map never became ready.
        find<MapView>(mapId).getMapAsync { map = it }
        idle()
        return map!!.markers.map { it.position.latitude to it.position.longitude }
    }

    fun rowTexts(id: Int): List<String> {
        // Settling first lets the RecyclerView lay out its rows; only laid-out rows are found.
        settle()
        // Collects the text of every TextView in the rows, nested ones included, in view-tree
        // order.
        return findAll(find<RecyclerView>(id), TextView::class.java).map { it.text.toString() }
    }
}

class HomeRouteTest : RouteTestBase() {
    /**
     * Built on the application so a route can be stored before any activity exists.
     */
    private val appPrefs get() = PreferenceUtil(RuntimeEnvironment.getApplication())

    private fun storeRouteAndRelaunch() {
        // A route with a start time but an empty end time and one stop; its start, end and stop
        // coordinates are the three markers the tests expect.
        appPrefs.setPrefObject(Route("Madrid tour", "2024-05-01",
            Route.StartLocation("Puerta del Sol, 28013 Madrid, Spain", "08:30", 0L, SOL.first, SOL.second),
            Route.EndLocation("Plaza Mayor, 28012 Madrid, Spain", "", 0L, MAYOR.first, MAYOR.second),
            arrayListOf(Route.Stop(name = "Museo del Prado", nickName = "Prado", lat = PRADO.first, long = PRADO.second))
        ), appPrefs.ROUTE_OBJ)
        // A new activity reads the stored route at start; an activity that is already running
        // would not see it.
        launch()
    }

    /** The device: location permission granted and a GPS fix at [at]. */
    private fun deviceAt(at: Pair<Double, Double>) {
        // The permission is granted on the application, which Robolectric checks for the whole
        // app.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix carries the current time so it counts as a fresh location.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = at.first; longitude = at.second; time = System.currentTimeMillis() }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    private fun plan() = appPrefs.getPref(appPrefs.USER_CURRENT_PLAN)

    /**
     * A user who has just registered has 7 days of trial left and the "free" plan.
     */
    @Test
    fun trialDaysLeftShowTheTrialDialog() {
        launchLoggedIn()
        var dialog = dialogWith(R.id.tvRemainingDays)
        assertEquals("7", dialog.findViewById<TextView>(R.id.tvRemainingDays).text.toString())
        assertEquals("free", plan())
        val continueTrial = dialog.findViewById<Button>(R.id.buttonContinueTrial)
        assertTrue(continueTrial.isEnabled)
        // Continuing the trial only closes the dialog and leaves Home in place.
        click(continueTrial)
        assertFalse(dialog.isShowing)

        launch() // Home asks for the status on every start
        dialog = dialogWith(R.id.tvRemainingDays)
        click(dialog.findViewById(R.id.btnCheckPlans))
        assertFalse(dialog.isShowing)
        // The plans screen is added by the "choose_plan" tag over Home; it doesn't replace the
        // fragment container.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("choose_plan") is ChoosePlanFragment)
    }

    @Test
    fun trialOverAndPremiumBranches() {
        launchLoggedIn()
        val userId = UserCredentialUtil.getUserID(activity)!!
        // Eight days after registration the trial is over: 0 days left, continue disabled, plan
        // "NA".
        BackendStub.ageRegistration(userId, 8)
        // Clears the dialogs already recorded, so dialogWith and the check below only see dialogs
        // from the next start.
        ShadowDialog.reset()
        launch()
        val dialog = dialogWith(R.id.tvRemainingDays)
        assertEquals("0", dialog.findViewById<TextView>(R.id.tvRemainingDays).text.toString())
        assertFalse(dialog.findViewById<Button>(R.id.buttonContinueTrial).isEnabled)
        assertEquals("NA", plan())

        // With a paid subscription the next start stores "premium" and shows no trial dialog.
        backend("subscription/setNewSubscription.php", """{"userid":"$userId","payment_until":"2099-12-31","subscription_type":"monthly"}""")
        ShadowDialog.reset()
        launch()
        assertEquals("premium", plan())
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.tvRemainingDays) != null })
    }

    @Test
    fun routeCardShowsTheStoredRoute() {
        launchLoggedIn()
        // With no stored route Home shows the empty layout and hides the stops card.
        assertEquals(View.VISIBLE, find<View>(R.id.layoutEmptyRoute).visibility)
        assertEquals(View.GONE, find<View>(R.id.layoutAddStops).visibility)

        storeRouteAndRelaunch()
        assertEquals(View.GONE, find<View>(R.id.layoutEmptyRoute).visibility)
        assertEquals("Madrid tour", text(R.id.tvRouteName))
        val timeline = rowTexts(R.id.rvTimeLine)
        // Each address is split at its first comma into a name line and a remainder line, both
        // indented by a space; "08:30" is the route's start time.
        assertTrue(timeline.toString(), timeline.containsAll(listOf(" Puerta del Sol\n 28013 Madrid, Spain", "08:30", " Plaza Mayor\n 28012 Madrid, Spain")))
        // Start, end and the one stop each get a marker; a set is compared because the order isn't
        // checked here.
        assertEquals(setOf(SOL, MAYOR, PRADO), markers(R.id.map).toSet())

        val card = find<View>(R.id.mcvAddStops)
        // The expanded map's card height is 150 dp in pixels: 150 at density 1.0, 300 at density
        // 2.0.
        val mapExpanded = (150 * activity.resources.displayMetrics.density).roundToInt()
        // The first tap sets the card to that height and shows the small optimise button; the
        // second tap hides it again and makes the card taller.
        click(find(R.id.ivExpandMap))
        settle()
        assertEquals(View.VISIBLE, find<View>(R.id.fabOptimizeMini).visibility)
        assertEquals(mapExpanded, card.layoutParams.height)
        click(find(R.id.ivExpandMap))
        settle()
        assertEquals(View.GONE, find<View>(R.id.fabOptimizeMini).visibility)
        assertTrue(card.layoutParams.height > mapExpanded)

        deviceAt(CATALUNYA)
        // Detecting the location adds a marker at the simulated fix.
        click(find(R.id.ivDetectLocation))
        assertTrue(markers(R.id.map).contains(CATALUNYA))
    }

    @Test
    fun createOrEditRouteIsGatedOnTheTrial() {
        launchLoggedIn()
        val userId = UserCredentialUtil.getUserID(activity)!!
        // With the trial over, the create button offers the plans over Home instead of opening the
        // route editor.
        BackendStub.ageRegistration(userId, 8)
        launch()
        click(find(R.id.buttonCreateRoute))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("choose_plan") is ChoosePlanFragment)
        assertTrue(currentFragment() is HomeFragment)

        // After a paid subscription, an existing route opens AddStopsFragment prefilled with the
        // stored route name.
        backend("subscription/setNewSubscription.php", """{"userid":"$userId","payment_until":"2099-12-31","subscription_type":"monthly"}""")
        storeRouteAndRelaunch()
        click(find(R.id.buttonAddRoute))
        assertTrue(currentFragment() is AddStopsFragment)
        assertEquals("Madrid tour", text(R.id.etRouteName))
    }

    @Test
    fun routeOptionsRenameSeeMapAndClear() {
        launchLoggedIn()
        storeRouteAndRelaunch()
        // The route options icon opens a popup menu; chooseMenuItem taps an entry in it.
        click(find(R.id.ivMenuRouteOption))
        chooseMenuItem(R.id.changeRouteName)
        // The rename dialog's input is found through the tilTimeDuration layout id.
        val rename = dialogWith(R.id.tilTimeDuration)
        rename.findViewById<TextInputLayout>(R.id.tilTimeDuration).editText!!.setText("Museum walk")
        click(rename.findViewById(R.id.btnDone))
        assertEquals("Museum walk", text(R.id.tvRouteName))
        // The rename changes both the card and the stored route.
        assertEquals("Museum walk", RouteCredentialUtil.getRouteObj(activity)!!.routeName)

        click(find(R.id.ivMenuRouteOption))
        chooseMenuItem(R.id.seeMap)
        assertTrue(currentFragment() is PreviewMapFragment)
        settle()
        // Here order matters: the preview map adds the markers in the order start, end, stop.
        assertEquals(listOf(SOL, MAYOR, PRADO), markers(R.id.previewMapView))
        deviceAt(CATALUNYA)
        click(find(R.id.fabDetectLocation))
        assertTrue(markers(R.id.previewMapView).contains(CATALUNYA))
        // The back button returns from the preview to Home.
        click(find(R.id.fabBack))
        assertTrue(currentFragment() is HomeFragment)

        click(find(R.id.ivMenuRouteOption))
        chooseMenuItem(R.id.clearList)
        // Confirming the clear empties the card, removes the stored route and clears the map's
        // markers.
        click(dialogWith(R.id.btnConfirm).findViewById(R.id.btnConfirm))
        assertEquals(View.VISIBLE, find<View>(R.id.layoutEmptyRoute).visibility)
        assertNull(RouteCredentialUtil.getRouteObj(activity))
        assertTrue(markers(R.id.map).isEmpty())
    }
}
