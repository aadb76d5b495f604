/*
 * Holds app-wide mutable state that screens share: the current route, its stops, start and end
 * locations, routing results (activities, points, unassigned stops), plus string keys and numeric
 * limits. The values live in one in-memory object, so they last only as long as the process, and
 * no access to them is synchronized.
 */
package com.evlanix.pmapps.other

import com.evlanix.pmapps.model.Route
import com.evlanix.pmapps.model.graphhopper.GHRouteSolutionResponse

object AppConstants {

    var route: Route? = null
    /**
     * Starts as an empty list, while the other nullable collections start as null.
     */
    var stopsList: ArrayList<Route.Stop>? = ArrayList()
    var unAssignRoute: ArrayList<GHRouteSolutionResponse.Solution.Unassigned.UnAssignedStop>? = null

    var startLocation: Route.StartLocation? = null
    var endLocation: Route.EndLocation? = null
    var CLICKED_LOCATION = ""
    var routeName: String = ""
    val START_LOCATION = "START_LOCATION"
    var millis: Long = 0

    val END_LOCATION = "END_LOCATION"

    /**
     * NotificationReceiver reads this by index, so it must be set before a NEXT action arrives.
     */
    var activityList: ArrayList<GHRouteSolutionResponse.Solution.Route.Activity>? = null
    var points: ArrayList<GHRouteSolutionResponse.Solution.Route.Point>? = null
    val STOPS = "STOPS"
    var STOP_COUNT = 0
    var IS_USER_CAME_FROM_HOME = "IS_USER_CAME_FROM_HOME"
    var PLACE_POSITION = "PLACE_POSITION"
    var PREV_PLACE_POSITION = "PREV_PLACE_POSITION"
    var IS_NEW_PLACE = "IS_NEW_PLACE"
    var IS_MIDDLE_STOP = "IS_MIDDLE_STOP"
    var POINTS = "POINTS"
    var LEGS = "LEGS"
    var placeList: ArrayList<Any> = ArrayList()
    var MAX_STOPS_LIMIT = 99
    var FREE_STOPS_LIMIT = 4
    val MINUTE_PER_STOPS = "0"
    var PLACE_TYPE_ARRIVAL = 1
    var PLACE_TYPE_FIRST_STOP = 2
    val RECORD_PER_PAGE = "10"

    // supported languages ISO code
    val SPANISH_ES = "es"
    val ENGLISH_EN = "en"
    val FRENCH_FR = "fr"
    val GERMAN_DE = "de"
    val PORTUGUESE_PT = "pt"

}
