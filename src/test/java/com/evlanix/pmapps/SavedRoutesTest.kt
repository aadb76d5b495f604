/*
 * Robolectric tests of the saved-routes screen, driven through the app's own views and checked
 * against the backend's stored routes. loggedInWithRoutes logs in and seeds routes through
 * saveRoute.php. It also sets userId, which serverRoutes needs, so every test calls it first.
 * Helpers open the list from the navigation drawer, read row names, fling to the end and find the
 * bottom sheet that is showing. The tests cover paging and offline behaviour, the stops timeline,
 * renaming, deleting, the trial gate on reuse, and editing a reused route up to optimisation,
 * where the result lands in AppConstants.
 */
package com.evlanix.pmapps

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.nav_panel.SavedRoutesFragment
import com.evlanix.pmapps.ui.fragment.stops.ReUseRouteFragment
import com.evlanix.pmapps.ui.fragment.stops.StopsSummaryFragment
import com.evlanix.pmapps.ui.fragment.subscription.ChoosePlanFragment
import com.evlanix.stubserver.BackendStub
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SavedRoutesTest : AppTestBase() {
    /**
     * Each place is address, latitude and longitude, all strings. They are written into the seeded
     * JSON as quoted strings, and the same addresses are later expected in the reuse screen.
     */
    private val sol = Triple("Puerta del Sol, 28013 Madrid, Spain", "40.416775", "-3.70379")
    private val prado = Triple("Calle de Ruiz de Alarcón, 23, 28014 Madrid, Spain", "40.41378", "-3.692127")
    private val mayor = Triple("Plaza Mayor, 28012 Madrid, Spain", "40.415363", "-3.707398")

    /**
     * Set by loggedInWithRoutes. Reading it before that, as serverRoutes does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userId: String

    /** Logs in and saves [count] routes Sol → Prado ("Museum") → Plaza Mayor, in the body StopsSummaryFragment sends. */
    private fun loggedInWithRoutes(count: Int) {
        launchLoggedIn()
        // The !! fails the test at once if login left no user id stored.
        userId = com.evlanix.pmapps.data.UserCredentialUtil.getUserID(activity)!!
        for (i in 1..count) {
            // Builds one stop object and adds the nickname key only for a non-null nick. For
            // example, place(prado, "Museum") gives {"addr":"Calle de Ruiz de Alarcón,
            // …","nickname":"Museum","lat":"40.41378","lng":"-3.692127"}.
            fun place(p: Triple<String, String, String>, nick: String?) =
                "{\"addr\":\"${p.first}\",${nick?.let { "\"nickname\":\"$it\"," } ?: ""}\"lat\":\"${p.second}\",\"lng\":\"${p.third}\"}"
            val stops = listOf(place(sol, null), place(prado, "Museum"), place(mayor, null)).joinToString(",")
            // Routes are saved in the order 1..count. The list tests expect the newest, "Route
            // count", as the first row.
            backend("routes/saveRoute.php", "{\"userid\":\"$userId\",\"nombreRuta\":\"Route $i\",\"fecha\":\"2024-05-0$i\"," +
                    "\"tiempoEspera\":\"0\",\"opcionesRuta\":\"1\",\"direcciones\":[$stops],\"lang\":\"en\"}")
        }
    }

    private fun openSavedRoutes(): RecyclerView {
        // Fires the drawer's menu item directly, without opening the drawer. idle() lets the
        // fragment transaction and the first page load finish before the list is looked up.
        find<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.navSavedRoute, 0)
        idle()
        return find(R.id.rvSavedRoutesList)
    }

    /**
     * Asks for up to 50 records of page 1, which covers the 12 routes the tests seed at most. A
     * reply without "data" gives an empty list, not an exception.
     */
    private fun serverRoutes(): List<String> = backend("routes/getUserRoutes.php", "{\"userid\":\"$userId\",\"registros\":\"50\",\"pagina\":\"1\"}")
        .getAsJsonArray("data")?.map { it.asJsonObject.get("nombreRuta").asString }.orEmpty()

    /**
     * Walks every adapter position, so it counts loaded rows, not only those on screen.
     */
    private fun rowNames(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { row(rv, it).findViewById<TextView>(R.id.tvPlaceName).text.toString() }

    /** Scrolls the list to its end as a fling would: the scroll state goes through settling to idle. */
    private fun scrollToEnd(rv: RecyclerView) {
        // A smooth scroll, unlike scrollToPosition, goes through the scroll states that trigger
        // loading the next page. settle gives it up to 3000 to finish.
        rv.smoothScrollToPosition(rv.adapter!!.itemCount - 1)
        settle(3000)
    }

    /**
     * Picks the most recently shown BottomSheetDialog that is still showing. last throws if none
     * is showing, which fails the test.
     */
    private fun sheet(): BottomSheetDialog = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>().last { it.isShowing }


    @Test
    fun listShowsFirstPageAndPagesToTheEnd() {
        loggedInWithRoutes(12)
        val rv = openSavedRoutes()
        assertTrue(currentFragment() is SavedRoutesFragment)
        assertEquals("Saved routes", find<TextView>(R.id.tvScreenTitle).text.toString())
        // 12 routes are seeded but only 10 rows arrive first, so the first page holds 10 and the
        // second the remaining 2.
        assertEquals(10, rv.adapter!!.itemCount)
        assertEquals("Route 12", row(rv, 0).findViewById<TextView>(R.id.tvPlaceName).text.toString())
        // Offline the next page waits; it comes once the network is back.
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the same network can be restored after the offline step.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network the app treats the device as offline.
        connectivity.setActiveNetworkInfo(null)
        scrollToEnd(rv)
        assertEquals(activity.getString(R.string.err_network), snackbarText())
        // The failed page adds nothing. The list stays at the first 10 rows.
        assertEquals(10, rv.adapter!!.itemCount)
        connectivity.setActiveNetworkInfo(network)
        // Called only for its effect on the list. Its result is dropped before the next fling.
        row(rv, 0)
        scrollToEnd(rv)
        // Routes 12 down to 1, once each: the retried page appends the last 2 rows without
        // duplicating any of the first 10.
        assertEquals((12 downTo 1).map { "Route $it" }, rowNames(rv))
        // Page 3 is past the end: the list stays, no empty view, and no further page is asked for.
        scrollToEnd(rv)
        scrollToEnd(rv)
        // Two more flings past the end leave 12 rows, and the empty view stays hidden.
        assertEquals(12, rv.adapter!!.itemCount)
        assertEquals(View.GONE, find<View>(R.id.flEmptyView).visibility)

        // The system recreating the activity (a rotation) restores the screens and starts again on Home.
        controller.recreate()
        idle()
        assertTrue(currentFragment() is HomeFragment)
    }

    @Test
    fun listWithoutRoutesOrNetwork() {
        // With 0 the loop never runs, so the user only logs in.
        loggedInWithRoutes(0)
        val rv = openSavedRoutes()
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(View.VISIBLE, find<View>(R.id.flEmptyView).visibility)

        activity.onBackPressed()
        idle()
        // Offline only after going back, so the first open above loaded normally.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        openSavedRoutes()
        assertEquals(activity.getString(R.string.err_network), snackbarText())
        // A failed load shows the network error, not the empty view, so offline is not shown as
        // "no routes".
        assertEquals(View.GONE, find<View>(R.id.flEmptyView).visibility)
    }

    @Test
    fun tapRowShowsStopsTimeline() {
        loggedInWithRoutes(1)
        click(row(openSavedRoutes(), 0))
        val sheet = sheet()
        assertEquals("Route 1", sheet.findViewById<TextView>(R.id.tvPlaceNameBS)!!.text.toString())
        val stops = sheet.findViewById<RecyclerView>(R.id.rvMoreSavedStops)!!
        assertEquals(3, stops.adapter!!.itemCount)
        // Position 1 is the Prado stop, the only one seeded with a nickname.
        val middle = stops.findViewHolderForAdapterPosition(1)!!.itemView
        assertTrue(middle.findViewById<TextView>(R.id.tvStopName).text.contains("Calle de Ruiz de Alarcón"))
        assertEquals("Museum", middle.findViewById<TextView>(R.id.tvStopNickName).text.toString())
        assertEquals(View.VISIBLE, middle.findViewById<View>(R.id.tvStopNickName).visibility)
        // A row view used again for a stop without a nickname hides it.
        @Suppress("UNCHECKED_CAST")
        (stops.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(stops.getChildViewHolder(middle), 0)
        assertEquals(View.GONE, middle.findViewById<View>(R.id.tvStopNickName).visibility)
    }

    @Test
    fun renameRoute() {
        loggedInWithRoutes(1)
        val rv = openSavedRoutes()
        click(row(rv, 0).findViewById(R.id.tvMoreActions))
        chooseMenuItem(R.id.changeRouteName)
        val sheet = sheet()
        val name = sheet.findViewById<EditText>(R.id.tieModifyRoute)!!
        // A name of spaces only counts as empty. The field shows error_route_name, and the server
        // name stays unchanged.
        name.setText("  ")
        click(sheet.findViewById(R.id.btnModify)!!)
        assertEquals(activity.getString(R.string.error_route_name), sheet.findViewById<TextInputLayout>(R.id.tilModifyRoute)!!.error)
        assertEquals(listOf("Route 1"), serverRoutes())

        // The outer spaces are trimmed, while the quotes and "=" survive the request. The visible
        // row updates without reopening the list.
        name.setText(" Morning \"round\" = 1 ")
        click(sheet.findViewById(R.id.btnModify)!!)
        assertFalse(sheet.isShowing)
        assertEquals(listOf("Morning \"round\" = 1"), serverRoutes())
        assertEquals("Morning \"round\" = 1", row(rv, 0).findViewById<TextView>(R.id.tvPlaceName).text.toString())
    }

    @Test
    fun deleteRoute() {
        // Two routes are seeded, and row 0 is "Route 2", so deleting it leaves only "Route 1" on
        // the server and in the list.
        loggedInWithRoutes(2)
        val rv = openSavedRoutes()
        click(row(rv, 0).findViewById(R.id.tvMoreActions))
        chooseMenuItem(R.id.deleteRoute)
        click(sheet().findViewById(R.id.btnConfirm)!!)
        assertEquals(listOf("Route 1"), serverRoutes())
        assertEquals(listOf("Route 1"), rowNames(rv))
    }

    @Test
    fun reuseNeedsTrialOrPlan() {
        loggedInWithRoutes(1)
        // Ages the registration by 8. The activity is then destroyed and launched again, so the
        // app fetches the trial status anew before the route is reused.
        BackendStub.ageRegistration(userId, 8)
        controller.pause().stop().destroy()
        launch()
        click(row(openSavedRoutes(), 0))
        click(sheet().findViewById(R.id.btnReUseRoute)!!)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("choose_plan") is ChoosePlanFragment)
        // The plan dialog is added by its tag over the list. The screen underneath stays on
        // SavedRoutesFragment.
        assertTrue(currentFragment() is SavedRoutesFragment)
    }

    @Test
    fun reuseEditsAndOptimises() {
        loggedInWithRoutes(1)
        click(row(openSavedRoutes(), 0).findViewById(R.id.tvMoreActions))
        chooseMenuItem(R.id.reuseRoute)
        // Reuse fills the form from the route: the first stop becomes the start, the last the end,
        // and those between go to AppConstants.stopsList.
        assertTrue(currentFragment() is ReUseRouteFragment)
        assertEquals("Route 1", onScreen<EditText>(R.id.etRouteName).text.toString())
        assertEquals(sol.first, onScreen<TextView>(R.id.tvStartLocation).text.toString())
        assertEquals(mayor.first, onScreen<TextView>(R.id.tvEndLocation).text.toString())
        val stops = onScreen<RecyclerView>(R.id.rvStops)
        assertEquals(listOf("Museum"), AppConstants.stopsList!!.map { it.nickName })

        // A place that geocoding doesn't find adds nothing (an error thrown in the response handler would crash the app).
        val crashes = ArrayList<Throwable>()
        // Errors RxJava cannot deliver to a subscriber go to this handler instead of the thread's
        // uncaught-exception handler. An empty list therefore means the unknown place raised none.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        click(onScreen(R.id.fabAddStops))
        pickUnknownPlace()
        assertEquals(emptyList<Throwable>(), crashes)
        // The add-stop sheet is recognised by its etNickname field, and none may be showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.etNickname) != null })
        assertEquals(listOf("Museum"), AppConstants.stopsList!!.map { it.nickName })

        // Add a stop through the place screen, geocoding and the add-stop sheet.
        click(onScreen(R.id.fabAddStops))
        pickPlace("Eiffel Tower")
        sheet().findViewById<EditText>(R.id.etNickname)!!.setText("Tower")
        // Cancelling the sheet still adds the stop with the nickname typed, as the next assertion
        // shows.
        sheet().cancel()
        idle()
        assertEquals(listOf("Museum", "Tower"), AppConstants.stopsList!!.map { it.nickName })

        // Edit the first stop through its menu and the edit sheet.
        click(stops.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.ivStopOptions))
        chooseMenuItem(R.id.editStop)
        sheet().findViewById<EditText>(R.id.etNickname)!!.setText("Prado")
        click(sheet().findViewById(R.id.favAddMoreStops)!!)
        assertEquals("Prado", stops.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvNickName).text.toString())

        // A new start from the place screen (its menu opens by itself); without an end the route is refused.
        click(onScreen(R.id.mcvStartLocation))
        pickPlace("Estadio Santiago Bernabéu")
        // The start shows the address geocoding returned for the picked place, not the name
        // searched for.
        assertEquals("Av. de Concha Espina, 1, 28036 Madrid, Spain", onScreen<TextView>(R.id.tvStartLocation).text.toString())
        click(onScreen(R.id.ivEndLocationOption))
        chooseMenuItem(R.id.deleteEndStop)
        // With the end deleted, saving is refused with err_save_route.
        click(onScreen(R.id.fabSaveRoute))
        assertEquals(activity.getString(R.string.err_save_route), snackbarText())
        click(onScreen(R.id.mcvEndLocation))
        pickPlace("Louvre Museum")
        assertEquals("Rue de Rivoli, 75001 Paris, France", onScreen<TextView>(R.id.tvEndLocation).text.toString())

        // With both start and end set, the save button reads "optimize".
        assertEquals(activity.getString(R.string.optimize), onScreen<TextView>(R.id.fabSaveRoute).text.toString())
        click(onScreen(R.id.fabSaveRoute))
        assertTrue(currentFragment() is StopsSummaryFragment)
        // activityList starts with the start address and ends with the end address. Entries of
        // type "service" carry the stops' nicknames as their ids.
        assertEquals("Av. de Concha Espina, 1, 28036 Madrid, Spain", AppConstants.activityList!!.first().locationId)
        assertEquals(setOf("Prado", "Tower"), AppConstants.activityList!!.filter { it.type == "service" }.map { it.id }.toSet())
        assertEquals("Rue de Rivoli, 75001 Paris, France", AppConstants.activityList!!.last().locationId)
    }
}
