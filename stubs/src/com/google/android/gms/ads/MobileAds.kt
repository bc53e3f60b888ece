// Stand-in for the Google Mobile Ads SDK (not served): no ad network is reached. Loads answer on the
// main looper with a blank ad; full-screen ads show a plain placeholder dialog marked as an ad.
package com.google.android.gms.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

object MobileAds {
    /**
     * Does nothing here; the SDK starts its adapters at this call.
     */
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

class AdSize(val height: Int) {
    companion object {
        @JvmField
        val LARGE_BANNER = AdSize(100)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
}

open class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdImpression() {}
}

internal val mainHandler = Handler(Looper.getMainLooper())

/** A banner: a plain grey box marked as an ad. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var adSize: AdSize? = null
        set(value) {
            field = value
            val density = resources.displayMetrics.density
            minimumHeight = ((value?.height ?: 0) * density).toInt()
        }

    init {
        setBackgroundColor(Color.LTGRAY)
        addView(TextView(context).apply { text = "Ad"; gravity = Gravity.CENTER },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun loadAd(request: AdRequest) {
        mainHandler.post { adListener?.onAdLoaded() }
    }
}

/** Base of the full-screen ads: show() opens a placeholder dialog, closed with back or its button. */
open class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(activity).apply {
            text = "Ad\n(tap or back to close)"
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setOnDismissListener { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
        dialog.show()
        // The SDK's onAdImpression callback is never called by this stub.
        mainHandler.post { fullScreenContentCallback?.onAdShowedFullScreenContent() }
    }
}
