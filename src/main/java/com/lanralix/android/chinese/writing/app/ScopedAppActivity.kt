/*
 * Base activity that gives subclasses a main-thread coroutine scope cancelled on destroy, a paused
 * flag, and a view-model factory tied to the application.
 */
package com.lanralix.android.chinese.writing.app

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

open class ScopedAppActivity: AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * False from onResume until onPause, true from onPause on; starts false.
     */
    var mIsStop = false
        protected set

    override fun onDestroy() {
        // Cancels every coroutine launched from this activity before the superclass tears it down.
        cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mIsStop = false
    }

    override fun onPause() {
        super.onPause()
        mIsStop = true
    }

    /**
     * Reads WritingApplication.instance, which is set in the application's onCreate.
     */
    fun factory(): ViewModelProvider.AndroidViewModelFactory {
        return ViewModelProvider.AndroidViewModelFactory(WritingApplication.instance)
    }
}
