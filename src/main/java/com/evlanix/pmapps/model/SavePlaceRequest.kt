/*
 * Holds a place's address, nickname and coordinates, all defaulting to empty strings.
 */
package com.evlanix.pmapps.model

data class SavePlaceRequest(
        private val addr: String? = "",
        private val nickname: String? = "",
        private val lat: String? = "",
        private val lng: String? = ""
)
