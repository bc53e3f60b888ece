/*
 * Wraps a payload of type T with a State, which defaults to SUCCESS.
 */
package com.lanralix.android.chinese.writing.app

data class DataModel<out T>(val state: State = State.SUCCESS, val data: T)
