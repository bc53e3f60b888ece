/*
 * Splash screen that either goes straight on to the main screen or first shows an app-open ad,
 * depending on a VIP flag cached in MMKV. On create it also starts a billing connection, and its
 * connect callbacks rewrite that flag from the purchase query. The flag is read right after the
 * connection starts, so a result that arrives later only affects later launches. For non-VIP
 * users, ad loading, showing and dismissal, load failure and a five-second timer all lead into
 * gotoMain.
 */
package com.lanralix.android.chinese.writing.launch

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesResponseListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.gyf.immersionbar.ImmersionBar
import com.elvishew.xlog.XLog
import com.tencent.mmkv.MMKV
import com.lanralix.android.chinese.writing.R
import com.lanralix.android.chinese.writing.app.ScopedAppActivity
import com.lanralix.android.chinese.writing.common.Constants
import com.lanralix.android.chinese.writing.main.MainActivity
import com.lanralix.android.chinese.writing.subscription.GoogleSubscriptionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LaunchActivity : ScopedAppActivity(), GoogleSubscriptionManager.OnConnectListener {

    private lateinit var loadCallback: AppOpenAd.AppOpenAdLoadCallback
    /**
     * Read from the is_from_background intent extra; when true, gotoMain only finishes this
     * activity instead of starting MainActivity.
     */
    private var mIsFromBackground = false
    internal var mIsOpenAdShow = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_launch)
        mIsFromBackground = intent.getBooleanExtra("is_from_background", false)
        ImmersionBar.with(this)
            .statusBarColor(R.color.colorPrimary)
            .navigationBarColor(R.color.colorPrimary)
            .init()
        // This activity is its own connect listener, so onConnected or onConnectedFailure updates
        // IS_VIP, and onDestroy closes the connection.
        GoogleSubscriptionManager.instance.startConnection(this, this)
        val mmkv = MMKV.defaultMMKV()!!
        // A missing IS_VIP key decodes as false, so a first launch takes the ad branch.
        if (mmkv.decodeBool(Constants.IS_VIP)) {
            launch {
                // VIP users see the splash for one second and no ad.
                delay(1000L)
                gotoMain()
            }
        } else {
            fetchAd()
            // Fall back to the main screen if the open ad has not shown in time
            launch {
                // Example: an ad shown at 3 s leaves mIsOpenAdShow true at 5 s and the timer does
                // nothing; if nothing is showing by 5 s, the main screen opens.
                delay(5000L)
                // mIsOpenAdShow is true from the ad's show() until it is dismissed or fails to show,
                // so the timer never cuts off a visible ad.
                if (!mIsOpenAdShow) {
                    gotoMain()
                }
            }
        }
    }

    private fun fetchAd() {
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                super.onAdLoaded(ad)
                // When mIsStop is true the ad is dropped and navigation is left to the timer.
                if (!mIsStop) {
                    // Set before show() so the timer already treats the ad as visible before
                    // onAdShowedFullScreenContent arrives.
                    mIsOpenAdShow = true
                    ad.show(this@LaunchActivity)
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                            // Failing or dismissing the ad clears the flag and moves on at once
                            // instead of waiting for the timer.
                            mIsOpenAdShow = false
                            gotoMain()
                        }

                        override fun onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent()
                            mIsOpenAdShow = true
                        }

                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            mIsOpenAdShow = false
                            gotoMain()
                        }

                        override fun onAdImpression() {
                            super.onAdImpression()
                        }
                    }
                }
            }

            // A load failure goes straight on to the main screen rather than waiting out the five
            // seconds.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                XLog.d("开屏广告加载错误 " + loadAdError.message)
                gotoMain()
            }
        }

        // A default request with no extra targeting or extras.
        val request: AdRequest = AdRequest.Builder().build()

        AppOpenAd.load(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            loadCallback
        )
    }

    internal fun gotoMain() {
        if (mIsFromBackground) {
            finish()
        } else {
            // Waits 100 ms on the main dispatcher, then starts MainActivity and finishes, so Back
            // does not return to the splash.
            launch(Dispatchers.Main) {
                delay(100)
                withContext(Dispatchers.Main) {
                    startActivity(Intent(this@LaunchActivity, MainActivity::class.java))
                    finish()
                }
            }
        }
    }

    override fun onConnected() {
        // With an OK response, a non-empty purchase list marks the user VIP and an empty one
        // clears it; any other response code leaves the stored flag unchanged.
        GoogleSubscriptionManager.instance.queryPurchases(PurchasesResponseListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (purchases.isEmpty()) {
                    MMKV.defaultMMKV()?.encode(Constants.IS_VIP, false)
                } else {
                    MMKV.defaultMMKV()?.encode(Constants.IS_VIP, true)
                }
            }
        })
    }

    override fun onConnectedFailure() {
        // A failed billing connection clears VIP, so the next launch shows ads.
        MMKV.defaultMMKV()?.encode(Constants.IS_VIP, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the billing connection started in onCreate.
        GoogleSubscriptionManager.instance.endConnection()
    }
}
