/*
 * Debounces clicks with one timestamp shared by both overloads: a call returns true only when more
 * than the window, 500 ms by default, has passed since the stored time.
 */
package com.lanralix.android.chinese.writing.utils

object FastClickUtil {
    private var currentTime: Long = 0
    private var count = 0
    private const val TIME = 500

    fun isNotFastClick(): Boolean {
        if (Math.abs(System.currentTimeMillis() - currentTime) > TIME) {
            count = 0
            currentTime = System.currentTimeMillis()
            return true
        } else if (count == 0) {
            currentTime = System.currentTimeMillis()
            ++count
        }
        return false
    }

    /**
     * Refreshes the timestamp on every call, so steady rapid clicking keeps returning false.
     */
    fun isNotFastClick(time: Int = TIME): Boolean {
        return if (Math.abs(System.currentTimeMillis() - currentTime) > time) {
            currentTime = System.currentTimeMillis()
            true
        } else {
            currentTime = System.currentTimeMillis()
            false
        }
    }
}
