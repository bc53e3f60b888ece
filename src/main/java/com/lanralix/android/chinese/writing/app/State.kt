/*
 * Outcome flag carried by DataModel, whose default is SUCCESS.
 */
package com.lanralix.android.chinese.writing.app

enum class State {
    SUCCESS, FALIURE
}
