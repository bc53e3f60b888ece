/*
 * Forwards an event name to TrackEventUtils.trackEvent with no properties.
 */
package com.lanralix.android.chinese.writing.utils

object FlurryUtils {

    /**
     * log event
     */
    fun logEvent(eventName: String) {
        TrackEventUtils.trackEvent(eventName)
    }

}
