// Stand-in for the Google Mobile Ads SDK's app-open ad (not served): see MobileAds.kt.
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mainHandler

class AppOpenAd private constructor() : FullScreenAd() {

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int,
                 callback: AppOpenAdLoadCallback) {
            // Always succeeds, unlike the real SDK, which can call onAdFailedToLoad.
            mainHandler.post { callback.onAdLoaded(AppOpenAd()) }
        }
    }
}
