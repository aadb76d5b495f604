/*
 * Parsed reply with rc, info, private en and a nullable User list.
 */
package com.evlanix.pmapps.model

import java.util.ArrayList

data class GenericResponse
    (
    val rc: Int,
    val info: String?,
    private val en: String?,
    val data: ArrayList<User>?
)
