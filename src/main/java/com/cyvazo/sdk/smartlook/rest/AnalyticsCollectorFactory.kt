/*
 * Exposes ServiceLocator's RecordingManager as a no-argument function, so the object can serve as
 * a provider or lazy initializer.
 */
package com.cyvazo.sdk.smartlook.rest

import com.cyvazo.sdk.smartlook.analytics.RecordingManager
import com.cyvazo.sdk.smartlook.core.locator.ServiceLocator

internal object AnalyticsCollectorFactory : () -> RecordingManager {

    override fun invoke(): RecordingManager = getCollector()

    fun getCollector(): RecordingManager = ServiceLocator.getRecordingManager()
}
