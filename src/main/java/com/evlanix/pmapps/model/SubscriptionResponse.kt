/*
 * Maps a subscription-status response: a result code, info text and a list of subscription
 * records, with JSON keys bound through Gson.
 */
package com.evlanix.pmapps.model

import com.google.gson.annotations.SerializedName

data class SubscriptionResponse(
    @SerializedName("data") val data: List<Data>? = null,
    @SerializedName("en") private val en: String? = null,
    @SerializedName("info") val info: String? = null,
    @SerializedName("rc") val rc: Int = 0
) {
    /**
     * Status, type and paid-until date all arrive as nullable strings, so callers must parse and
     * null-check them.
     */
    data class Data(
        @SerializedName("payment_until") val paymentUntil: String? = null,
        @SerializedName("subscription_active") val subscriptionActive: String? = null,
        @SerializedName("subscription_type") val subscriptionType: String? = null,
        @SerializedName("tsinsert") private val tsinsert: String? = null
    )
}
