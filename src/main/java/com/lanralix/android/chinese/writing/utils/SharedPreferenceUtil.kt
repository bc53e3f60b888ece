/*
 * Wraps one private SharedPreferences file, opened from the application instance when the object
 * is first used, with typed put and get calls keyed by string. Each get returns a fixed default
 * when the key is absent.
 */
package com.lanralix.android.chinese.writing.utils

import android.content.Context
import android.content.SharedPreferences

import com.lanralix.android.chinese.writing.app.WritingApplication
import com.lanralix.android.chinese.writing.common.Constants

object SharedPreferenceUtil {
    private val sharedPreferences: SharedPreferences =
        WritingApplication.instance.getSharedPreferences(Constants.CONSTANT_FILE_NAME, Context.MODE_PRIVATE)

    fun put(key: String, value: String) {
        // commit() writes synchronously on the calling thread, and its Boolean success result is
        // discarded.
        sharedPreferences.edit().putString(key, value).commit()
    }

    fun put(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).commit()
    }

    fun put(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).commit()
    }

    fun put(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).commit()
    }

    fun put(key: String, value: Float) {
        sharedPreferences.edit().putFloat(key, value).commit()
    }

    /**
     * A missing key yields -1, so a stored -1 cannot be told apart from no value; getLong and
     * getFloat behave the same way.
     */
    fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, -1)
    }

    fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, -1L)
    }

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    fun getFloat(key: String): Float {
        return sharedPreferences.getFloat(key, -1F)
    }

    fun getBoolean(key: String): Boolean {
        // A missing key reads as false.
        return sharedPreferences.getBoolean(key, false)
    }
}
