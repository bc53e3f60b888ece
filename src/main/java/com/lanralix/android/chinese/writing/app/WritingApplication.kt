/*
 * Sets up storage, logging, ads, the database and analytics when the process starts, and tracks
 * activity starts and stops to tell when the app is in the background. When the user comes back
 * after more than half a minute away, it opens LaunchActivity in a new task, unless that activity
 * is the one starting. The shared instance is set before any setup runs, because ObjectBox setup
 * and the view-model factories read it.
 */
package com.lanralix.android.chinese.writing.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.google.android.gms.ads.MobileAds
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.tencent.mmkv.MMKV
import com.lanralix.android.chinese.writing.launch.LaunchActivity

class WritingApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        lateinit var instance: Application
    }

    /**
     * Minutes; 0.5 * 60 * 1000 gives 30000 ms.
     */
    private val TIME = 0.5

    private var mForegroundActivityCount = 0
    private var isBackground = false
    private var lastTime = 0L

    override fun onCreate() {
        super.onCreate()
        // Must run before initObjectBox, which passes this reference on.
        instance = this
        MMKV.initialize(this)
        registerActivityLifecycleCallbacks(this)
        initLog()
        initADS()
        initObjectBox()
        initAppCenter()
    }

    private fun initADS() {
        MobileAds.initialize(this)
    }

    private fun initLog() {
        // Integer.MAX_VALUE is XLog's NONE level, so this configuration prints no logs, the one in
        // onActivityStopped included.
        XLog.init(
            LogConfiguration.Builder()
                .tag("writing-android")
                .logLevel(Integer.MAX_VALUE)
                .build(),
            AndroidPrinter()
        )
    }

    private fun initObjectBox() {
        ObjectBox.init(instance)
    }

    private fun initAppCenter() {
        AppCenter.start(
            this,
            "YOUR_APPCENTER_APP_SECRET",
            Analytics::class.java,
            Crashes::class.java
        )
    }

    override fun onActivityStarted(activity: Activity) {
        // Both are set only once the count has dropped to zero in onActivityStopped.
        if (isBackground && lastTime != 0L) {
            // Example: stopped at 100000 ms and restarted at 131000 ms, the gap 31000 exceeds
            // 30000, so the launch screen opens; at 125000 it does not.
            if (System.currentTimeMillis() - lastTime > TIME * 60 * 1000 && activity !is LaunchActivity) {
                val intent = Intent(this, LaunchActivity::class.java)
                // Required because the intent is started from the application context, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("is_from_background", true)
                startActivity(intent)
            }
        }
        // Counted after the check, so the check still sees the background state from before this
        // start.
        mForegroundActivityCount++
        if (mForegroundActivityCount == 1) {
            // Only the first started activity clears the flag.
            isBackground = false
        }
    }

    override fun onActivityStopped(activity: Activity) {
        XLog.d(activity::class.java.simpleName)
        mForegroundActivityCount--
        if (mForegroundActivityCount == 0) {
            // Zero means no activity is started; this time feeds the gap check in
            // onActivityStarted.
            lastTime = System.currentTimeMillis()
            isBackground = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}
