// The small list of real places shipped beside this file (places.tsv), read once: the Geocoding stand-in and the
// Places autocomplete stand-in both look places up in it.
package com.evlanix.stubserver

import java.io.File
import java.text.Normalizer

object PlaceList {
    class Place(val name: String, val address: String, val lat: Double, val lng: Double)

    @JvmField
    val places = (StubServer::class.java.getResourceAsStream("places.tsv")
        ?: File("stubs/com/evlanix/stubserver/places.tsv").inputStream()).bufferedReader(Charsets.UTF_8).readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split('\t').let { Place(it[0], it[1], it[2].toDouble(), it[3].toDouble()) } }

    /** Lower case, accents dropped, spaces trimmed: "Park Güell" and "park guell " match. */
    @JvmStatic
    fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase().trim()
}
