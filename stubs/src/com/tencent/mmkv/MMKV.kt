// Replacement for Tencent MMKV (served for Android native code only): the same calls, kept in a
// private SharedPreferences file.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {

    fun decodeBool(key: String): Boolean = preferences.getBoolean(key, false)

    fun encode(key: String, value: Boolean): Boolean = preferences.edit().putBoolean(key, value).commit()

    companion object {
        private var default: MMKV? = null

        fun initialize(context: Context): String {
            default = MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
            return context.filesDir.absolutePath + "/mmkv"
        }

        fun defaultMMKV(): MMKV? = default
    }
}
