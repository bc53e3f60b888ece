/*
 * Exposes two methods to page JavaScript: one starts MainActivity, and the other posts
 * DoneEvent(true) on the default EventBus, where SimulateActivity receives it.
 */
package com.lanralix.android.chinese.writing.writing

import android.content.Intent
import android.webkit.JavascriptInterface

import com.elvishew.xlog.XLog
import com.lanralix.android.chinese.writing.app.WritingApplication
import com.lanralix.android.chinese.writing.main.MainActivity

import org.greenrobot.eventbus.EventBus

class JSInterface {

    @JavascriptInterface
    fun startWriting() {
        XLog.d("startWriting")
        XLog.d(Thread.currentThread().name)
        // The activity is started from the application context, not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        val intent = Intent(WritingApplication.instance, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        WritingApplication.instance.startActivity(intent)
    }

    @JavascriptInterface
    fun showComplete() {
        EventBus.getDefault().post(DoneEvent(true))
    }

}
