/*
 * Hosts a WebView writing exercise for one word and marks that word as practiced when the page
 * reports completion. onCreate registers on EventBus, then initView loads the local simulate.html
 * with JSInterface attached. initData sets the word and a client that calls the page's
 * startWriting once loading reaches 100. The page's showComplete call reaches onDoneEvent as a
 * DoneEvent, which shows the done view, logs analytics and flags the matching ChineseEntity in
 * ObjectBox.
 */
package com.lanralix.android.chinese.writing.writing

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mmkv.MMKV
import com.lanralix.android.chinese.writing.R
import com.lanralix.android.chinese.writing.app.ObjectBox
import com.lanralix.android.chinese.writing.app.ScopedAppActivity
import com.lanralix.android.chinese.writing.common.Constants
import com.lanralix.android.chinese.writing.entity.ChineseEntity
import com.lanralix.android.chinese.writing.entity.ChineseEntity_
import com.lanralix.android.chinese.writing.event.WordChangeEvent
import com.lanralix.android.chinese.writing.utils.FastClickUtil
import com.lanralix.android.chinese.writing.utils.TrackEventUtils

import kotlinx.android.synthetic.main.activity_simulate.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class SimulateActivity : ScopedAppActivity() {

    /**
     * The ID extra is read into this field in initView, and it stays 0 when that extra is missing.
     */
    private var mId: Long = 0
    private var mTextToSpeech: TextToSpeech? = null
    private lateinit var mWord: String
    /**
     * Set on the first 100% progress report so startWriting is injected once, even if the page
     * reports 100 again.
     */
    private var mIsShow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simulate)
        with(ImmersionBar.with(this)) {
            statusBarColor(R.color.colorPrimary)
            navigationBarColor(R.color.colorPrimary)
        }.init()

        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        initView()

        val mmkv = MMKV.defaultMMKV()
        // decodeBool yields false for an absent key, so users without the stored flag get the
        // banner; !! throws if defaultMMKV returns null.
        val isPremium = mmkv?.decodeBool(Constants.IS_VIP)!!
        if (!isPremium) {
            initBannerAD()
        } else {
            val adsPlaceLayout = findViewById<FrameLayout>(R.id.simulate_ads_place_layout)
            adsPlaceLayout.visibility = View.GONE
        }

        initData()
    }

    private fun initBannerAD() {
        val adView = AdView(this)
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        adView.adSize = AdSize.LARGE_BANNER
        findViewById<FrameLayout>(R.id.simulate_ads_place_layout).addView(adView)
        adView.loadAd(adRequest)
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

    private fun initView() {

        mId = intent.getLongExtra(ID, 0L)

        main_web_view.settings.javaScriptEnabled = true
        // The page reaches the bridge as the global JsInterface object, and its methods run on a
        // WebView background thread, not the main thread.
        main_web_view.addJavascriptInterface(JSInterface(), "JsInterface")
        main_web_view.loadUrl("file:///android_asset/static/html/simulate.html")

        writing_back_view.setOnClickListener {
            // FastClickUtil's timestamp is shared app-wide, so a recent click anywhere else within
            // the window can swallow this one.
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }

        writing_close_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDoneEvent(doneEvent: DoneEvent) {
        has_done_view.visibility = View.VISIBLE
        TrackEventUtils.trackEvent(Constants.WRITING_SIMULATE_SUCCESS)
        updateWordState(mId)
    }

    private fun updateWordState(id: Long) {
        // The ObjectBox query and put run on Dispatchers.IO; if no entity has this word, nothing
        // is saved and no WordChangeEvent is posted.
        launch(Dispatchers.IO) {
            val chineseBox = ObjectBox.boxStore.boxFor(ChineseEntity::class.java)
            val chineseEntity =
                chineseBox.query().equal(ChineseEntity_.word, mWord).build().findFirst()
            if (chineseEntity != null) {
                chineseEntity.isExercise = true
                chineseBox.put(chineseEntity)
                EventBus.getDefault().post(WordChangeEvent(chineseEntity.id))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initData() {
        // getStringExtra returns null when the extra is missing, and toString() then turns it into
        // the text "null".
        mWord = intent.getStringExtra(WORD).toString()
        writing_title_view.text = mWord
        main_web_view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100 && !mIsShow) {
                    XLog.d("newProgress")
                    mIsShow = true
                    // The word is passed as a quoted JS string literal
                    main_web_view.evaluateJavascript("startWriting(${JSONObject.quote(mWord)})", null)
                }
            }
        }
    }

    /**
     * These are the Intent extra keys read here; a caller starting this activity supplies the
     * entity id under ID and the word under WORD.
     */
    companion object {
        const val ID = "com.lanralix.android.chinese.writing.writing.ID"
        const val WORD = "com.lanralix.android.chinese.writing.writing.WORD"
    }


}
