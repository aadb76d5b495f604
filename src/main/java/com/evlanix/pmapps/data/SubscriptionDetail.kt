package com.evlanix.pmapps.data

import android.content.Context
import com.evlanix.pmapps.model.SubscriptionResponse
import com.evlanix.pmapps.util.PreferenceUtil
import com.google.gson.Gson

/**
 * The user's plan, read from the subscription JSON stored under SUBSCRIPTION_RESPONSE.
 */
object SubscriptionDetail {

    fun getSubscriptionDetail(context: Context): SubscriptionResponse.Data? {
        val json = PreferenceUtil(context).let { it.getPrefObject(it.SUBSCRIPTION_RESPONSE) }
        return try {
            Gson().fromJson(json, SubscriptionResponse.Data::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * subscription_active comes as text: "1" or "true" means active.
     */
    fun isSubscriptionActive(context: Context): Boolean {
        val active = getSubscriptionDetail(context)?.subscriptionActive
        return active == "1" || active.equals("true", ignoreCase = true)
    }
}
