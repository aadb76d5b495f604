/*
 * Parsed reply holding rc, info and a private en value.
 */
package com.evlanix.pmapps.model

data class GenericLRFResponse
    (
    val rc: Int,
    val info: String?,
    private val en: String?
)
