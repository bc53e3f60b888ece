/*
 * Holds the app's one ObjectBox store, which must be built by init before anything reads boxStore.
 */
package com.lanralix.android.chinese.writing.app

import android.content.Context

import com.lanralix.android.chinese.writing.entity.MyObjectBox

import io.objectbox.BoxStore

object ObjectBox {

    /**
     * Reading this before init has run throws, since lateinit has no default.
     */
    lateinit var boxStore: BoxStore
        private set

    fun init(context: Context) {
        boxStore = MyObjectBox.builder()
            .androidContext(context.applicationContext)
            .initialDbFile {
                // The bundled asset serves as the starting database when none exists on the device
                // yet.
                context.assets.open("objectbox/data.mdb")
            }
            .build()
    }
}
