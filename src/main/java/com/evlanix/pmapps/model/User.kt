/*
 * Gson model of a user record with nullable fields, where SerializedName maps some JSON keys to
 * differently named properties.
 */
package com.evlanix.pmapps.model

import com.google.gson.annotations.SerializedName

class User(
    @SerializedName("payment_until")
    private val paymentUntil: String? = null,
    @SerializedName("direccion")
    val address: String? = "",
    @SerializedName("empresa")
    val company: String? = "",
    @SerializedName("direccion_empresa")
    private val companyAddress: String? = "",
    private val available: String? = "",
    val id: String? = "",
    val email: String? = "",
    val username: String? = ""
)
