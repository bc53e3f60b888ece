/*
 * Runs the settings screen: it shows the app version, wires taps to close, share, feedback, rating
 * and store pages, and shows a banner ad unless the stored VIP flag is set. onCreate inflates the
 * layout and colors the system bars. It then calls initView to bind the listeners, and reads the
 * default MMKV store to decide whether to load a banner into the placeholder frame or hide that
 * frame. Every tap handler is gated by FastClickUtil, so quick repeated taps act once. Every
 * handler except close also logs an analytics event before acting. Share and feedback hand off to
 * a system chooser.
 */
package com.lanralix.android.chinese.writing.setting

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mmkv.MMKV
import com.lanralix.android.chinese.writing.BuildConfig
import com.lanralix.android.chinese.writing.R
import com.lanralix.android.chinese.writing.app.ScopedAppActivity
import com.lanralix.android.chinese.writing.common.Constants
import com.lanralix.android.chinese.writing.utils.FastClickUtil
import com.lanralix.android.chinese.writing.utils.FlurryUtils
import com.lanralix.android.chinese.writing.utils.TrackEventUtils

class SettingActivity : ScopedAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        ImmersionBar.with(this)
                .statusBarColor(R.color.colorPrimary)
                .navigationBarColor(R.color.colorPrimary)
                .init()
        // initView must run after setContentView, because its findViewById lookups need the
        // inflated layout.
        initView()
        val mmkv = MMKV.defaultMMKV()
        // VIP users get no banner ad
        if (!mmkv?.decodeBool(Constants.IS_VIP)!!) {
            initBannerAD()
        } else {
            // GONE, unlike INVISIBLE, frees the frame's space, so VIP users see no empty ad area.
            findViewById<FrameLayout>(R.id.setting_ads_place_layout).visibility = View.GONE
        }
    }

    private fun initView() {
        val versionView = findViewById<AppCompatTextView>(R.id.setting_version_view)
        // The text is the app name, a space, the version name, a space, then the str_version
        // suffix. For example, version name 1.2.0 gives the app name, then " 1.2.0 ", then the
        // suffix.
        val version = resources.getString(R.string.app_name) + " ${BuildConfig.VERSION_NAME} " + getString(R.string.str_version)
        versionView.text = version

        val closeView = findViewById<AppCompatImageView>(R.id.setting_close_view)
        closeView.setOnClickListener {
            // The same guard wraps every handler below, so a double tap cannot finish the screen
            // or fire an intent twice.
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }

        val favouriteView = findViewById<AppCompatTextView>(R.id.setting_favourite_view)
        favouriteView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                FlurryUtils.logEvent(Constants.EVENT_WRITING_FAVOURITE)
                // Records the favourite event, then calls loadMyFavourite, which has no body, so
                // this tap only logs.
                loadMyFavourite()
            }
        }

        val shareView = findViewById<AppCompatTextView>(R.id.setting_share_friend_view)
        shareView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                FlurryUtils.logEvent(Constants.EVENT_WRITING_TELL_FRIEND)
                shareToFriendByMessage()
            }
        }

        val feedBackView = findViewById<AppCompatTextView>(R.id.setting_feed_back_view)
        feedBackView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                FlurryUtils.logEvent(Constants.EVENT_WRITING_FEEDBACK)
                feedBack()
            }
        }

        val rateUsView = findViewById<AppCompatTextView>(R.id.setting_rate_us_view)
        rateUsView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                FlurryUtils.logEvent(Constants.EVENT_WRITING_RATEUS)
                // No package is set, so any app that handles market URIs may open this; with none,
                // the tap does nothing.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanralix.android.chinese.writing"))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }

        val moreView = findViewById<AppCompatTextView>(R.id.setting_more_app_view)
        moreView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent(Constants.EVENT_MORE_APP)
                val uri = Uri.parse("market://search?q=pub:Example Studio")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri).apply {
                    // Pinning the package limits this to the Play Store app. If that app is
                    // absent, the tap does nothing.
                    setPackage("com.android.vending")
                }
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
    }

    private fun initBannerAD() {
        // The banner is built in code rather than the layout, added to the placeholder frame, and
        // then asked to load a fixed LARGE_BANNER size.
        val adView = AdView(this)
        val adRequest = AdRequest.Builder().build()

        adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        adView.adSize = AdSize.LARGE_BANNER

        findViewById<FrameLayout>(R.id.setting_ads_place_layout).addView(adView)
        adView.loadAd(adRequest)

        // The callbacks only write debug logs; none of them changes the layout or retries a load.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                XLog.d("SettingActivity onAdLoaded")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                XLog.d("SettingActivity onAdClosed")
            }

            override fun onAdOpened() {
                super.onAdOpened()
                XLog.d("SettingActivity onAdOpened")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                XLog.d("SettingActivity onAdClicked")
            }
        }
    }

    private fun loadMyFavourite() {
    }

    /**
     * Shares a plain-text message whose Play Store link is joined straight onto the slogan with no
     * separator. The chooser lets the user pick the target app each time, even if a default is
     * set.
     */
    private fun shareToFriendByMessage() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "汉字笔顺")
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            "汉字笔顺，最好用的学写汉字的app!" + "https://play.google.com/store/apps/details?id=com.lanralix.android.chinese.writing"
        )
        sendIntent.type = "text/plain"
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(Intent.createChooser(sendIntent, "汉字笔顺分享"))
    }

    /**
     * Builds a feedback mail whose subject carries the version; for example, version 2.3 gives
     * "汉字笔顺 [V2.3] 反馈".
     */
    private fun feedBack() {
        val mailIntent = Intent(Intent.ACTION_SEND)
        mailIntent.type = "plain/text"
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "汉字笔顺 [V${BuildConfig.VERSION_NAME}] 反馈")
        // The email_content string is filled with four arguments in this order: device model, the
        // literal "Android", app version and OS release. Its placeholders must match this count
        // and order.
        val emailBody = String.format(
            resources.getString(R.string.email_content),
            Build.MODEL, "Android", BuildConfig.VERSION_NAME, Build.VERSION.RELEASE
        )
        mailIntent.putExtra(Intent.EXTRA_TEXT, emailBody)
        mailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@contact.example"))
        // The chooser starts only when some installed activity can handle the mail intent. With
        // none, the tap does nothing instead of throwing ActivityNotFoundException.
        if (mailIntent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(mailIntent, "意见反馈"))
        }
    }
}
