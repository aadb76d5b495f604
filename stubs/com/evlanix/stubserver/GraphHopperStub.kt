// Stand-in for the GraphHopper route optimisation API (POST vrp/optimize, GET vrp/solution/{jobId}): it solves
// the app's one-vehicle problem here with jsprit-core, on great-circle distances driven at a fixed speed, and
// keeps each solution in memory under its job id. The real service routes on a road network.
package com.evlanix.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.graphhopper.jsprit.core.algorithm.box.Jsprit
import com.graphhopper.jsprit.core.problem.Location
import com.graphhopper.jsprit.core.problem.VehicleRoutingProblem
import com.graphhopper.jsprit.core.problem.cost.AbstractForwardVehicleRoutingTransportCosts
import com.graphhopper.jsprit.core.problem.driver.Driver
import com.graphhopper.jsprit.core.problem.job.Service
import com.graphhopper.jsprit.core.problem.solution.route.activity.TimeWindow
import com.graphhopper.jsprit.core.problem.solution.route.activity.TourActivity
import com.graphhopper.jsprit.core.problem.vehicle.Vehicle
import com.graphhopper.jsprit.core.problem.vehicle.VehicleImpl
import com.graphhopper.jsprit.core.problem.vehicle.VehicleTypeImpl
import com.graphhopper.jsprit.core.util.Coordinate
import com.graphhopper.jsprit.core.util.RandomNumberGeneration
import com.graphhopper.jsprit.core.util.Solutions
import com.graphhopper.jsprit.core.util.UnassignedJobReasonTracker
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class GraphHopperStub : HttpHandler {

    companion object {
        /** Fixed driving speed: 50 km/h = 13.89 m/s. */
        const val SPEED_METRES_PER_SECOND = 50.0 / 3.6
        const val EARTH_RADIUS_METRES = 6_371_000.0
        /** jsprit iterations per request; with the fixed seed the same request gets the same answer. */
        const val ITERATIONS = 200
    }

    private class Place(val locationId: String, val lat: Double, val lon: Double) {
        val location: Location = Location.Builder.newInstance()
            .setId("$lat,$lon").setCoordinate(Coordinate.newInstance(lon, lat)).build()
    }

    private class Stop(val id: String?, val place: Place, val duration: Double)

    /** Haversine metres and the seconds they take at the fixed speed, both rounded to whole units. */
    private object CrowFlight : AbstractForwardVehicleRoutingTransportCosts() {
        override fun getDistance(from: Location, to: Location, departureTime: Double, vehicle: Vehicle?): Double {
            val a = from.coordinate
            val b = to.coordinate
            val dLat = Math.toRadians(b.y - a.y)
            val dLon = Math.toRadians(b.x - a.x)
            val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(a.y)) * Math.cos(Math.toRadians(b.y)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
            return Math.round(2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(h))).toDouble()
        }

        override fun getTransportTime(from: Location, to: Location, departureTime: Double, driver: Driver?, vehicle: Vehicle?): Double =
            Math.round(getDistance(from, to, departureTime, vehicle) / SPEED_METRES_PER_SECOND).toDouble()

        override fun getTransportCost(from: Location, to: Location, departureTime: Double, driver: Driver?, vehicle: Vehicle?): Double =
            getTransportTime(from, to, departureTime, driver, vehicle)
    }

    private val jobs = ConcurrentHashMap<String, String>()

    override fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            when {
                // No API key is checked here, though GraphHopper's service refuses a request
                // without a valid key.
                exchange.requestMethod == "POST" && path.endsWith("/vrp/optimize") -> {
                    val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    val request = try {
                        JsonParser.parseString(text).asJsonObject
                    } catch (e: RuntimeException) {
                        return StubServer.reply(exchange, 400, errorBody("Invalid JSON: ${e.message}"))
                    }
                    val solution = try {
                        // The solve runs inside this POST, so a later GET finds the job already
                        // done, whereas the real service may first answer waiting_in_queue or
                        // processing.
                        solve(request)
                    } catch (e: IllegalArgumentException) {
                        // a problem that parses but can't be solved: the job is taken and fails, its answer holds the hints
                        errorBody(e.message ?: "Bad Request")
                    }
                    val jobId = UUID.randomUUID().toString()
                    solution.addProperty("job_id", jobId)
                    jobs[jobId] = solution.toString()
                    StubServer.reply(exchange, 200, JsonObject().apply { addProperty("job_id", jobId) })
                }
                exchange.requestMethod == "GET" && path.contains("/vrp/solution/") -> {
                    val jobId = path.substringAfterLast('/')
                    val solution = jobs[jobId] ?: return StubServer.reply(exchange, 404, errorBody("Job with id $jobId not found"))
                    StubServer.reply(exchange, 200, solution)
                }
                else -> StubServer.reply(exchange, 404, errorBody("Unknown endpoint ${exchange.requestMethod} $path"))
            }
        } finally {
            exchange.close()
        }
    }

    /** The error shape: a message, repeated as the first hint (the app shows hints[0].message). */
    private fun errorBody(message: String) = JsonObject().apply {
        addProperty("message", message)
        add("hints", JsonArray().apply { add(JsonObject().apply { addProperty("message", message) }) })
    }

    private fun JsonElement?.objOrNull() = if (this != null && isJsonObject) asJsonObject else null
    private fun JsonObject?.num(name: String) = this?.get(name)?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asDouble else null }
    private fun JsonObject?.str(name: String) = this?.get(name)?.let { if (it.isJsonPrimitive) it.asString else null }
    private fun JsonObject.list(name: String) = get(name)?.let { if (it.isJsonArray) it.asJsonArray.toList() else null }.orEmpty()

    private fun place(address: JsonObject?, what: String): Place {
        val lat = address.num("lat")
        val lon = address.num("lon")
        require(lat != null && lon != null) { "$what: address must have lat and lon" }
        return Place(address.str("location_id") ?: "", lat, lon)
    }

    /** Builds the jsprit problem from the request (IllegalArgumentException = a job that fails with hints), solves it, answers the solution JSON. */
    @Synchronized
    private fun solve(request: JsonObject): JsonObject {
        // Only the first vehicle and the services are read, and the further vehicles, shipments,
        // vehicle types, capacities and skills that the real API accepts are ignored.
        val vehicleJson = request.list("vehicles").firstOrNull().objOrNull()
        require(vehicleJson != null) { "Request must contain a vehicle" }
        val serviceJsons = request.list("services").map { it.objOrNull() }
        require(serviceJsons.isNotEmpty()) { "Request must contain services" }

        val vehicleId = vehicleJson.str("vehicle_id") ?: "vehicle"
        val start = place(vehicleJson.get("start_address").objOrNull(), "vehicle $vehicleId start_address")
        // return_to_depot is not read, so without end_address the vehicle returns to its start,
        // while the real API ends at the last stop when return_to_depot is false.
        val end = vehicleJson.get("end_address").objOrNull()?.let { place(it, "vehicle $vehicleId end_address") } ?: start
        val earliestStart = vehicleJson.num("earliest_start") ?: 0.0
        val vehicle = VehicleImpl.Builder.newInstance(vehicleId)
            .setType(VehicleTypeImpl.Builder.newInstance("car").setCostPerWaitingTime(1.0).build())
            .setStartLocation(start.location).setEndLocation(end.location).setEarliestStart(earliestStart).build()

        val problem = VehicleRoutingProblem.Builder.newInstance()
            .setFleetSize(VehicleRoutingProblem.FleetSize.FINITE).setRoutingCost(CrowFlight).addVehicle(vehicle)
        // jsprit job ids are the service indexes, so services sharing an id (the app allows it) stay apart.
        val stops = serviceJsons.mapIndexed { i, s ->
            val stop = Stop(s.str("id"), place(s?.get("address").objOrNull(), "service ${s.str("id")}"), s.num("duration") ?: 0.0)
            val builder = Service.Builder.newInstance(i.toString()).setLocation(stop.place.location).setServiceTime(stop.duration)
            s.num("priority")?.let { builder.setPriority(it.toInt()) }
            s?.list("time_windows")?.forEach { tw ->
                val w = tw.objOrNull()
                builder.addTimeWindow(TimeWindow.newInstance(w.num("earliest") ?: 0.0, w.num("latest") ?: Double.MAX_VALUE))
            }
            problem.addJob(builder.build())
            stop
        }

        val began = System.currentTimeMillis()
        RandomNumberGeneration.reset()
        val algorithm = Jsprit.Builder.newInstance(problem.build()).setRandom(Random(0)).buildAlgorithm()
        algorithm.maxIterations = ITERATIONS
        val reasons = UnassignedJobReasonTracker()
        algorithm.addListener(reasons)
        val best = Solutions.bestOf(algorithm.searchSolutions())
        val route = best.routes.firstOrNull()

        // The one route: start, the served stops in jsprit's order, end (start to end alone when nothing fits).
        val activities = JsonArray()
        val points = JsonArray()
        var previous = start
        var distance = 0.0
        var driving = 0.0
        var waiting = 0.0
        var service = 0.0
        fun visit(type: String, id: String?, p: Place, arrTime: Double, endTime: Double, duration: Double) {
            val legDistance = CrowFlight.getDistance(previous.location, p.location, 0.0, null)
            // Each leg becomes a straight two-point LineString and points are always filled,
            // whereas the real service returns road geometry and only when calc_points is set.
            if (type != "start") {
                points.add(JsonObject().apply {
                    add("coordinates", JsonParser.parseString("[[${previous.lon},${previous.lat}],[${p.lon},${p.lat}]]"))
                    addProperty("type", "LineString")
                })
            }
            distance += legDistance
            driving += CrowFlight.getTransportTime(previous.location, p.location, 0.0, null, null)
            val wait = endTime - arrTime - duration
            waiting += wait
            service += duration
            previous = p
            activities.add(JsonObject().apply {
                addProperty("type", type)
                if (id != null) addProperty("id", id)
                addProperty("location_id", p.locationId)
                add("address", JsonObject().apply {
                    addProperty("location_id", p.locationId)
                    addProperty("lat", p.lat)
                    addProperty("lon", p.lon)
                })
                addProperty("arr_time", arrTime.toLong())
                addProperty("end_time", endTime.toLong())
                addProperty("waiting_time", wait.toLong())
                addProperty("driving_time", driving.toLong())
                addProperty("distance", distance.toLong())
                addProperty("preparation_time", 0)
                add("load_before", JsonArray())
                add("load_after", JsonArray())
            })
        }
        val departure = route?.departureTime ?: earliestStart
        visit("start", null, start, departure, departure, 0.0)
        route?.activities?.forEach { act ->
            val stop = stops[(act as TourActivity.JobActivity).job.id.toInt()]
            visit("service", stop.id, stop.place, act.arrTime, act.endTime, stop.duration)
        }
        val arrival = route?.end?.arrTime ?: (departure + CrowFlight.getTransportTime(start.location, end.location, 0.0, null, null))
        visit("end", null, end, arrival, arrival, 0.0)

        val unassignedIds = JsonArray()
        val details = JsonArray()
        best.unassignedJobs.sortedBy { it.id.toInt() }.forEach { job ->
            val id = stops[job.id.toInt()].id
            unassignedIds.add(id)
            details.add(JsonObject().apply {
                addProperty("id", id)
                addProperty("code", reasons.getMostLikelyReasonCode(job.id))
                addProperty("reason", reasons.getMostLikelyReason(job.id))
            })
        }

        val completion = (arrival - departure).toLong()
        val totals = mapOf(
            "distance" to distance.toLong(), "transport_time" to driving.toLong(), "completion_time" to completion,
            "waiting_time" to waiting.toLong(), "service_duration" to service.toLong(), "preparation_time" to 0L
        )
        val routeJson = JsonObject().apply {
            addProperty("vehicle_id", vehicleId)
            totals.forEach { (k, v) -> addProperty(k, v) }
            add("activities", activities)
            add("points", points)
        }
        val solution = JsonObject().apply {
            addProperty("costs", (driving + waiting).toLong())
            totals.forEach { (k, v) -> addProperty(k, v) }
            addProperty("time", driving.toLong())
            addProperty("max_operation_time", completion)
            addProperty("no_vehicles", 1)
            addProperty("no_unassigned", details.size())
            add("routes", JsonArray().apply { add(routeJson) })
            add("unassigned", JsonObject().apply {
                add("services", unassignedIds)
                add("shipments", JsonArray())
                add("breaks", JsonArray())
                add("details", details)
            })
        }
        return JsonObject().apply {
            addProperty("status", "finished")
            addProperty("processing_time", System.currentTimeMillis() - began)
            addProperty("waiting_time_in_queue", 0)
            add("solution", solution)
        }
    }
}
