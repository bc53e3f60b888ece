package com.lanralix.android.chinese.writing.utils

import com.microsoft.appcenter.analytics.Analytics

object TrackUtils {

    /**
     * log event
     */
    fun logEvent(eventName: String) {
        Analytics.trackEvent(eventName)
    }

    /**
     * log event
     */
    fun logEvent(eventName: String, value: String) {
        // The value is used as both property key and property value.
        Analytics.trackEvent(eventName, mapOf(Pair(value, value)))
    }

}
