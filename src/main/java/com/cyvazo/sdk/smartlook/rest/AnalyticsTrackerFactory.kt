/*
 * Exposes ServiceLocator's SessionManager as a no-argument function, looking it up again on every
 * invoke or getTracker call.
 */
package com.cyvazo.sdk.smartlook.rest

import com.cyvazo.sdk.smartlook.analytics.SessionManager
import com.cyvazo.sdk.smartlook.core.locator.ServiceLocator

internal object AnalyticsTrackerFactory : () -> SessionManager {

    override fun invoke(): SessionManager = getTracker()

    fun getTracker(): SessionManager = ServiceLocator.getSessionManager()
}
