/*
 * Carries a completion flag; JSInterface posts it with true, and SimulateActivity handles it.
 */
package com.lanralix.android.chinese.writing.writing

data class DoneEvent(val hasDone: Boolean)
