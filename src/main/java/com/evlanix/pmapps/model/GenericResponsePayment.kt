/*
 * Parsed payment reply holding rc, info and a private en value.
 */
package com.evlanix.pmapps.model

data class GenericResponsePayment
    (
    val rc: Int,
    val info: String?,
    private val en: String?
)
