// Stand-in for Google's Geocoding API (GET maps/api/geocode/json?address=..&key=..): looks the address up in a
// small list of real places shipped beside this file (PlaceList, places.tsv) and answers in Google's JSON shape.
package com.evlanix.stubserver

import com.evlanix.stubserver.PlaceList.norm
import com.evlanix.stubserver.PlaceList.places
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder

class GeocodingStub : HttpHandler {
    override fun handle(ex: HttpExchange) {
        if (!ex.requestURI.path.endsWith("/geocode/json")) return StubServer.reply(ex, 404, "{\"status\":\"NOT_FOUND\"}")
        val params = (ex.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
            .associate { decode(it[0]) to decode(it.getOrElse(1) { "" }) }
        val query = norm(params["address"].orEmpty())
        val found = places.filter { query == norm(it.name) || query == norm(it.address) || query.contains(norm(it.name)) }
        val status = when {
            // Any non-blank key is accepted here, whereas Google rejects an invalid key with
            // REQUEST_DENIED.
            params["key"].isNullOrBlank() -> "REQUEST_DENIED"
            query.isEmpty() -> "INVALID_REQUEST"
            found.isEmpty() -> "ZERO_RESULTS"
            else -> "OK"
        }
        val results = JsonArray()
        if (status == "OK") found.forEach { p ->
            results.add(JsonObject().apply {
                // Google fills these components and adds a viewport to geometry, but here they
                // stay empty and no viewport is given.
                add("address_components", JsonArray())
                addProperty("formatted_address", p.address)
                add("geometry", JsonObject().apply {
                    add("location", JsonObject().apply { addProperty("lat", p.lat); addProperty("lng", p.lng) })
                    addProperty("location_type", "ROOFTOP")
                })
                addProperty("place_id", "stub-place-${places.indexOf(p)}")
                add("types", JsonArray().apply { add("point_of_interest") })
            })
        }
        StubServer.reply(ex, 200, JsonObject().apply { add("results", results); addProperty("status", status) })
    }

    private fun decode(s: String) = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (e: IllegalArgumentException) {
        s
    }
}
