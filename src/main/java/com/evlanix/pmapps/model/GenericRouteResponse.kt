/*
 * Parsed reply exposing rc and info; en and data stay private.
 */
package com.evlanix.pmapps.model

data class GenericRouteResponse
    (
    val rc: Int,
    val info: String?,
    private val en: String?,
    private val data: String?
)
