package com.evlanix.pmapps.data

import android.content.Context
import com.evlanix.pmapps.model.SubscriptionResponse

/**
 * The user's plan, read from the subscription JSON stored under SUBSCRIPTION_RESPONSE.
 */
object SubscriptionDetail {

    fun getSubscriptionDetail(context: Context): SubscriptionResponse.Data? =
        readStoredObject(context, SubscriptionResponse.Data::class.java) { it.SUBSCRIPTION_RESPONSE }

    /**
     * subscription_active comes as text: "1" or "true" means active.
     */
    fun isSubscriptionActive(context: Context): Boolean {
        val active = getSubscriptionDetail(context)?.subscriptionActive
        // equals on a null String is false, so a missing detail is inactive; "TRUE" also counts as
        // active.
        return active == "1" || active.equals("true", ignoreCase = true)
    }
}
