/*
 * Base fragment that gives subclasses a main-thread coroutine scope and an application view-model
 * factory.
 */
package com.lanralix.android.chinese.writing.app

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

open class ScopedAppFragment: Fragment(), CoroutineScope by MainScope() {

    override fun onDestroy() {
        // The scope ends with the fragment itself, not with its view.
        cancel()
        super.onDestroy()
    }

    fun factory(): ViewModelProvider.AndroidViewModelFactory {
        return ViewModelProvider.AndroidViewModelFactory(WritingApplication.instance)
    }
}
