/*
 * Pairs a location name with a time string; neither may be null.
 */
package com.evlanix.pmapps.model

data class TimeLine(
        val locationName: String,
        val time: String)
