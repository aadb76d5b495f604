/*
 * Single-method listener told, with no arguments, that a subscription was saved.
 */
package com.evlanix.pmapps.other

interface SaveSubscriptionCallback {
    fun subscriptionSaved()
}
