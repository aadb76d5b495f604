/*
 * Builds routes on the add-stops screen, starting from a logged-in home screen. Places are picked
 * for the start, the end and the stops, times are set through the time picker, and saving returns
 * to home. The first test follows the full path, then reads the saved route object and the map
 * markers. The second walks through the refusals, the stop and location menus, and the back arrow,
 * which asks before leaving and saves nothing. Messages that follow each other are separated by
 * settle(5000) so that the next snackbar is really shown.
 */
package com.evlanix.pmapps

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.data.RouteCredentialUtil
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.stops.AddStopsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AddStopsTest : RouteTestBase() {
    private fun str(id: Int) = activity.getString(id)

    /**
     * Row at position 0 of the stops list; the !! fails the test if no view holder is bound there
     * yet, so the list must be laid out before this is called.
     */
    private fun stopRow(): View = find<RecyclerView>(R.id.rvStops).findViewHolderForAdapterPosition(0)!!.itemView

    @Test
    fun addStopsBuildsAndSavesTheRoute() {
        launchLoggedIn()
        click(find(R.id.buttonCreateRoute))
        assertTrue(currentFragment() is AddStopsFragment)
        find<EditText>(R.id.etRouteName).setText("Madrid tour")

        click(find(R.id.mcvStartLocation))
        pickPlace("Puerta del Sol")
        assertTrue(text(R.id.tvStartLocation).contains("Puerta del Sol"))
        chooseMenuItem(R.id.setDepartureTime) // the start menu opens by itself
        setTime(8, 30)
        assertEquals("Depart at 08:30", text(R.id.tvStartLocationTime))
        // A start picked again has no departure time until one is set.
        click(find(R.id.mcvStartLocation))
        pickPlace("Puerta del Sol")
        assertEquals(View.GONE, find<View>(R.id.tvStartLocationTime).visibility)
        chooseMenuItem(R.id.setDepartureTime)
        setTime(8, 30)

        click(find(R.id.mcvEndLocation))
        pickPlace("Plaza Mayor")
        // Unlike the start, the end's menu only opens through its options icon.
        click(find(R.id.ivEndLocationOption))
        chooseMenuItem(R.id.setArrivalTime)
        setTime(18, 5)
        assertEquals("Arrive at 18:05", text(R.id.tvEndLocationTime))

        click(find(R.id.fabAddStop))
        pickPlace("Museo del Prado")
        // The stop sheet is the dialog holding the nickname field; its address line shows the
        // geocoded address of the picked place.
        val sheet = dialogWith(R.id.etNickname)
        assertEquals("Calle de Ruiz de Alarcón, 23, 28014 Madrid, Spain", sheet.findViewById<TextView>(R.id.tvSelectedStop).text.toString())
        sheet.findViewById<EditText>(R.id.etNickname).setText("Prado")
        sheet.findViewById<EditText>(R.id.etStopDuration).setText("45")
        click(sheet.findViewById(R.id.etArrivedTime))
        setTime(10, 0)
        click(sheet.findViewById(R.id.etAndTime))
        setTime(12, 30)
        sheet.cancel() // closing the sheet adds the stop
        // Idling lets the dismissal callback add the row before the list is read.
        idle()
        // A row shows the nickname and the duration with a min suffix.
        assertTrue(rowTexts(R.id.rvStops).containsAll(listOf("Prado", "45 min")))

        // Picking a place already in the route as another stop is refused with the same-stops
        // message.
        click(find(R.id.fabAddStops))
        pickPlace("Museo del Prado")
        assertEquals(str(R.string.err_same_stops), snackbarText())

        click(find(R.id.fabSaveRoute))
        assertTrue(currentFragment() is HomeFragment)
        val route = RouteCredentialUtil.getRouteObj(activity)!!
        assertEquals("Madrid tour", route.routeName)
        // The stored start coordinates must equal the SOL pair given for Puerta del Sol.
        assertEquals(SOL, route.startLocation!!.lat to route.startLocation!!.long)
        assertEquals("08:30", route.startLocation!!.departTime)
        assertEquals("18:05", route.endLocation!!.finishTime)
        val stop = route.stopsList!!.single()
        // Times are stored as built from hour and minute, so 10:00 is kept as "10:0" while 12:30
        // keeps both digits; the duration is stored as an Int.
        assertEquals(listOf("Prado", 45, "10:0", "12:30"), listOf(stop.nickName, stop.duration, stop.arriveBetween, stop.andTime))
        // The computed from and to times must be positive and in order.
        assertTrue(stop.fromTime!! > 0 && stop.toTime!! > stop.fromTime!!)
        assertEquals("Madrid tour", text(R.id.tvRouteName))
        // The home map then shows one marker each for the start, the end and the stop.
        assertEquals(setOf(SOL, MAYOR, PRADO), markers(R.id.map).toSet())
    }

    @Test
    fun validationMenusAndBackArrow() {
        launchLoggedIn()
        click(find(R.id.buttonCreateRoute))
        // Saving a route with nothing filled in is refused.
        click(find(R.id.fabSaveRoute))
        assertEquals(str(R.string.err_save_route), snackbarText())

        find<EditText>(R.id.etRouteName).setText("Berlin")
        click(find(R.id.mcvStartLocation))
        pickPlace("Alexanderplatz")
        click(find(R.id.mcvEndLocation))
        pickPlace("Brandenburg Gate")
        // A place that geocoding doesn't find adds nothing.
        click(find(R.id.fabAddStop))
        pickUnknownPlace()
        // Only a showing dialog with a nickname field would be a stop sheet, so dialogs that were
        // dismissed earlier don't count.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.etNickname) != null })
        assertEquals(View.VISIBLE, find<View>(R.id.mcvEmptyStops).visibility)
        click(find(R.id.fabAddStop))
        pickPlace("Reichstag Building")
        dialogWith(R.id.etNickname).cancel()
        idle()

        // Lets the list lay out so stopRow can find the first row's view holder.
        settle()
        click(stopRow().findViewById(R.id.ivStopOptions))
        chooseMenuItem(R.id.editStop)
        // The edit sheet is told apart from the add sheet by its favAddMoreStops button, which
        // saves the edit.
        val edit = dialogWith(R.id.favAddMoreStops)
        edit.findViewById<EditText>(R.id.etNickname).setText("Dome")
        click(edit.findViewById(R.id.favAddMoreStops))
        assertTrue(rowTexts(R.id.rvStops).contains("Dome"))
        click(stopRow().findViewById(R.id.ivStopOptions))
        chooseMenuItem(R.id.deleteStop)
        // Deleting the only stop brings the empty-list card back.
        assertEquals(View.VISIBLE, find<View>(R.id.mcvEmptyStops).visibility)

        settle(5000) // the first message goes away
        click(find(R.id.fabSaveRoute)) // no stop
        assertEquals(str(R.string.err_save_route), snackbarText())

        // Deleting the start and the end resets their labels to the placeholders, and hides the
        // end's options icon.
        click(find(R.id.ivStartLocationOption))
        chooseMenuItem(R.id.deleteStartStop)
        assertEquals(str(R.string.search_label), text(R.id.tvStartLocation))
        click(find(R.id.ivEndLocationOption))
        chooseMenuItem(R.id.deleteEndStop)
        assertEquals(str(R.string.end_location_lbl), text(R.id.tvEndLocation))
        assertEquals(View.GONE, find<View>(R.id.ivEndLocationOption).visibility)

        settle(5000)
        // Leaving with unsaved changes shows err_add_route and stays on the screen until the
        // snackbar's action is pressed, which returns home with no route stored.
        click(find(R.id.ivBackArrow))
        assertEquals(str(R.string.err_add_route), snackbarText())
        assertTrue(currentFragment() is AddStopsFragment)
        click(find<Button>(com.google.android.material.R.id.snackbar_action))
        assertTrue(currentFragment() is HomeFragment)
        assertNull(RouteCredentialUtil.getRouteObj(activity))
    }
}
