/*
 * Shows one Chinese word at a time for stroke practice and lets the user step through every word
 * stored in ObjectBox. initData loads all ChineseEntity rows on an IO thread, finds the word
 * passed in the intent, and calls showWord on the main thread. showWord updates the title, pinyin
 * and previous/next buttons, then reloads a local HTML page. When that page finishes loading, the
 * WebView client runs showWord(word) in its JavaScript. The buttons play an asset MP3, replay the
 * strokes, or open SimulateActivity or GridActivity. Users who are not VIP also get a banner ad
 * and an interstitial, which is reloaded each time one is dismissed.
 */
package com.lanralix.android.chinese.writing.writing

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.gyf.immersionbar.ImmersionBar
import com.hankcs.hanlp.HanLP
import com.tencent.mmkv.MMKV
import com.lanralix.android.chinese.writing.R
import com.lanralix.android.chinese.writing.app.ObjectBox
import com.lanralix.android.chinese.writing.app.ScopedAppActivity
import com.lanralix.android.chinese.writing.common.Constants
import com.lanralix.android.chinese.writing.entity.ChineseEntity
import com.lanralix.android.chinese.writing.utils.FastClickUtil
import com.lanralix.android.chinese.writing.utils.TrackEventUtils

import android.king.signature.GridActivity

import kotlinx.android.synthetic.main.activity_writing.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WritingActivity : ScopedAppActivity() {
    companion object {
        const val ID = "com.lanralix.android.chinese.writing.writing.ID"
        const val WORD = "com.lanralix.android.chinese.writing.writing.WORD"
    }

    private var mId: Long = 0
    /**
     * Starts as the intent extra and is then replaced by showWord from mWordList. It is used for
     * the JavaScript call, the MP3 asset name and the SimulateActivity extra.
     */
    private lateinit var mWord: String
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Set once the page reaches 100% progress, so the JavaScript call runs only once per load;
     * showWord clears it before each reload.
     */
    private var mIsShow = false

    /**
     * Filled once on an IO thread in initData; the main thread reads it only after withContext
     * switches back to it.
     */
    val mWordList: MutableList<ChineseEntity> = ArrayList()

    /**
     * Index into mWordList. showWord hides the previous button at 0 and the next button at the
     * last index, which keeps the ±1 steps from the buttons in range.
     */
    var mCurrentPosition = 0

    /**
     * Holds an interstitial that has loaded but not yet been shown. It is set to null as soon as
     * it shows, so each loaded ad is shown at most once.
     */
    var mInterstitialAd: InterstitialAd? = null
    private var mIsPlayWordEnable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_writing)

        ImmersionBar.with(this).apply {
            statusBarColor(R.color.colorPrimary)
            navigationBarColor(R.color.colorPrimary)
        }.init()
        initView()
        // VIP users get the ad container hidden instead of ads; initData runs in both cases.
        val isVip = MMKV.defaultMMKV()?.decodeBool(Constants.IS_VIP)
        if (!isVip!!) {
            initBannerAD()
            loadAd()

        } else {
            findViewById<FrameLayout>(R.id.writing_ads_place_layout).visibility = View.GONE
        }

        initData()
    }

    private fun initBannerAD() {
        // Create a new ad view.
        val adView = AdView(this)
        val request = AdRequest.Builder().build()
        adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID"
        adView.adSize = AdSize.LARGE_BANNER

        //add bannerAD to view
        val placeView: FrameLayout = this.findViewById(R.id.writing_ads_place_layout)
        placeView.addView(adView)
        adView.loadAd(request)
        // The listener only logs ad lifecycle events; it does not change any state of the
        // activity.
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


    /**
     * Each successful load stores the ad and attaches a callback. Dismissing the ad calls loadAd
     * again, so a fresh ad is usually ready for the next tenth word. A failed load starts no retry
     * here.
     */
    fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    super.onAdLoaded(interstitialAd)

                    mInterstitialAd = interstitialAd
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            loadAd()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                        }

                        override fun onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent()
                            mInterstitialAd = null
                        }
                    }

                }
            })
    }

    private fun initView() {
        mId = intent.getLongExtra(ID, 0)

        main_web_view.settings.javaScriptEnabled = true
        // Makes the JSInterface object callable from the page's JavaScript under the name
        // JsInterface.
        main_web_view.addJavascriptInterface(JSInterface(), "JsInterface")
        main_web_view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // onProgressChanged can report 100 more than once for the same load, so mIsShow
                // keeps showWord from being called twice. The word is put inside single quotes in
                // the script.
                if (newProgress == 100 && !mIsShow) {
                    XLog.d("newProgress")
                    mIsShow = true
                    findViewById<WebView>(R.id.main_web_view).evaluateJavascript("showWord('${mWord}')", null)
                }
            }
        }

        writing_back_view.setOnClickListener {
            // FastClickUtil drops taps that come too close together; every button here uses the
            // same guard.
            if (FastClickUtil.isNotFastClick())
                finish()

        }

        writing_play_word_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent(Constants.WRITING_PLAY_AUDIO)
                playAudio()
            }
        }


        writing_show_word_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent(Constants.WRITING_SHOW_STROKE)
                // Replays the stroke display on the current page without reloading it.
                findViewById<WebView>(R.id.main_web_view).evaluateJavascript("showWord('${mWord}')", null)
            }

        }

        writing_simulate_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent(Constants.WRITING_START_SIMULATE_STROKE)
                val intent = Intent(this, SimulateActivity::class.java)
                intent.putExtra(WORD, mWord)
                startActivity(intent)
            }
        }


        writing_start_view.setOnClickListener {

            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent(Constants.WRITING_START_EXERCISE_STROKE)
                // Opens the drawing grid with the extras it reads, using request code 100.
                val intent = Intent(this, GridActivity::class.java)
                intent.putExtra("background", -1)
                intent.putExtra("crop", true)
                intent.putExtra("fontSize", 50)
                intent.putExtra("format", "PNG")
                intent.putExtra("lineLength", 10)
                startActivityForResult(intent, 100)
            }
        }

        writing_show_previous_word_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent(Constants.WRITING_PREVIOUS_STROKE)
                // Steps back one word and lets showWord redraw everything, including the ad check.
                mCurrentPosition--

                showWord()
            }
        }

        writing_show_next_word_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent(Constants.WRITING_NEXT_STROKE)
                mCurrentPosition++
                showWord()
            }

        }


    }

    private fun initData() {
        // If the extra is missing, toString on the null String gives "null". No entry then
        // matches, so the first word in the list is shown.
        mWord = intent.getStringExtra(WORD).toString()

        // The database read runs on Dispatchers.IO; all view work happens after
        // withContext(Dispatchers.Main).
        launch(Dispatchers.IO) {
            val chineseBox = ObjectBox.boxStore.boxFor(ChineseEntity::class.java)
            val chineseList = chineseBox.all

            mWordList.addAll(chineseList)

            withContext(Dispatchers.Main) {
                // Linear search that keeps the position of the first entry whose word matches;
                // with no match, mCurrentPosition stays 0.
                for (chinese in mWordList) {
                    if (chinese.word == mWord) {
                        mCurrentPosition = mWordList.indexOf(chinese)
                        break
                    }
                }
                // If the table is empty, mWordList[0] in showWord throws
                // IndexOutOfBoundsException.
                showWord()
            }
        }

    }


    fun showWord() {

        mWord = mWordList[mCurrentPosition].word
        findViewById<AppCompatTextView>(R.id.writing_title_view).text = mWord
        val pinYinList = HanLP.convertToPinyinList(mWord)
        // One toned syllable per character, separated by spaces.
        findViewById<AppCompatTextView>(R.id.writing_word_pinyin_view).text =
            pinYinList.joinToString(" ") { it.pinyinWithToneMark }
        // Example: with 5 words, position 0 hides previous and position 4 hides next; with a
        // single word, both buttons are hidden.
        if (mCurrentPosition == 0) {
            findViewById<AppCompatButton>(R.id.writing_show_previous_word_view).visibility = View.GONE
        } else {
            findViewById<AppCompatButton>(R.id.writing_show_previous_word_view).visibility = View.VISIBLE

        }
        if (mCurrentPosition == mWordList.size - 1) {
            findViewById<AppCompatButton>(R.id.writing_show_next_word_view).visibility = View.GONE

        } else {
            findViewById<AppCompatButton>(R.id.writing_show_next_word_view).visibility = View.VISIBLE

        }
        // Clearing the flag before loadUrl lets the next 100% progress event call showWord with
        // the new mWord.
        mIsShow = false
        findViewById<WebView>(R.id.main_web_view).loadUrl("file:///android_asset/static/html/index.html")
        // Positions 0, 10, 20 and so on show the interstitial, but only if one has loaded and
        // mIsStop is false.
        if (mCurrentPosition % 10 == 0 && mInterstitialAd != null && !mIsStop) {
            mInterstitialAd?.show(this)
        }
    }

    /**
     * Plays mp3/<word>.mp3 from assets. openFd throws FileNotFoundException when no file exists
     * for the word.
     */
    private fun playAudio() {
        //MediaPlayer处理播放上一次未播放完毕的音频
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
        mMediaPlayer = MediaPlayer()
//播放中出现异常情况处理
        mMediaPlayer?.setOnErrorListener { mp, what, extra ->
            XLog.d("播放出错 what=$what")
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener. The player is then released only by the next playAudio or by
            // onDestroy.
            true
        }
//当播放完毕后
        mMediaPlayer?.setOnCompletionListener { //播放完毕关闭播放器(下次开始会创建新的播放器)
            it.release()
            mMediaPlayer = null
        }
//获取需要播放的文件描述
        val descriptor = resources.assets.openFd("mp3/$mWord.mp3")
//开始播放
        mMediaPlayer?.apply {
            setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            // prepare() is synchronous, so start() begins only after the data source is ready.
            prepare()
            start()
        }
    }

    /**
     * Frees a player that is still held, for example one that is still playing or stopped with an
     * error.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
        }
    }

}
