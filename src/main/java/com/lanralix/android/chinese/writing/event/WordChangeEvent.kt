/*
 * Immutable event holding one Long id, so two events are equal exactly when their ids match.
 */
package com.lanralix.android.chinese.writing.event

data class WordChangeEvent(
    val id:Long
)
