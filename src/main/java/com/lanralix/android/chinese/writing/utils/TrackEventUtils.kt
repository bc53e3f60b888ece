/*
 * Sends named events to App Center Analytics, optionally with one property.
 */
package com.lanralix.android.chinese.writing.utils

import com.microsoft.appcenter.analytics.Analytics

object TrackEventUtils {

    /**
     * log event
     */
    fun trackEvent(eventName: String) {
        Analytics.trackEvent(eventName)
    }

    /**
     * log event
     */
    fun trackEvent(eventName: String, value: String) {
        // The single value is used as both the property key and the property value.
        Analytics.trackEvent(eventName, mapOf(Pair(value, value)))
    }

}
