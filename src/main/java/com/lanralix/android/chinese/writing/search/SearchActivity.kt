/*
 * Searches stored Chinese entities as the user types and opens the writing screen for the one
 * picked. Each text change cancels mSearchJob and, for non-empty text, starts a new query on the
 * IO dispatcher whose results are copied into mChineseEntityList on the main thread. The adapter
 * holds that same list, so a notify call is enough to redraw it. SearchBinder draws each row and
 * calls back onWordClick, which starts WritingActivity and finishes this screen. onCreate also
 * counts how often this screen is opened, in shared preferences, and on some opens may load an
 * interstitial ad.
 */
package com.lanralix.android.chinese.writing.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drakeet.multitype.MultiTypeAdapter
import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mmkv.MMKV
import com.lanralix.android.chinese.writing.R
import com.lanralix.android.chinese.writing.app.ObjectBox
import com.lanralix.android.chinese.writing.app.ScopedAppActivity
import com.lanralix.android.chinese.writing.common.Constants
import com.lanralix.android.chinese.writing.entity.ChineseEntity
import com.lanralix.android.chinese.writing.entity.ChineseEntity_
import com.lanralix.android.chinese.writing.utils.FastClickUtil
import com.lanralix.android.chinese.writing.utils.SharedPreferenceUtil
import com.lanralix.android.chinese.writing.writing.WritingActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : ScopedAppActivity(), SearchBinder.WordItemClickListener {
    private val mMultiTypeAdapter = MultiTypeAdapter()
    private val mChineseEntityList = mutableListOf<ChineseEntity>()
    /**
     * The box every keyword query runs against, taken from ObjectBox.boxStore when the activity is
     * constructed.
     */
    private val mChineseEntityBox = ObjectBox.boxStore.boxFor(ChineseEntity::class.java)
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * The latest search coroutine, kept so that the next text change can cancel it before starting
     * another.
     */
    private var mSearchJob: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        ImmersionBar.with(this)
                .statusBarColor(R.color.search_bg)
                .navigationBarColor(R.color.search_bg)
                .navigationBarDarkIcon(true)
                .autoDarkModeEnable(true)
                .init()
        initView()
        initData()
        // Open counter, where a missing or non-positive value counts as 1. Starting from 0, the
        // first open writes 2 and the second writes 3. The third open sees 3, resets the counter
        // to 1 and may load an ad, so from then on an ad is considered on every third open.
        val count = SharedPreferenceUtil.getInt(Constants.SEARCH_EVENT_COUNT)
        val newCount = if (count <= 0) 1 else count
        if (newCount == 3) {
            SharedPreferenceUtil.put(Constants.SEARCH_EVENT_COUNT,1)
            val mmkv = MMKV.defaultMMKV()
            // The ad is loaded only when the IS_VIP flag decodes to false.
            val bVip = mmkv?.decodeBool(Constants.IS_VIP)!!
            if(!bVip){
                initAds()
            }
        } else {
            SharedPreferenceUtil.put(Constants.SEARCH_EVENT_COUNT, newCount + 1)
        }
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.search_recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.search_recycler_view).adapter = mMultiTypeAdapter
        // The adapter is given this same list, so later changes to mChineseEntityList need only a
        // notify call to appear.
        mMultiTypeAdapter.items = mChineseEntityList
        //自动获取焦点
        findViewById<AppCompatEditText>(R.id.search_keyword_view).requestFocus()
        mMultiTypeAdapter.register(ChineseEntity::class.java, SearchBinder(this))
    }

    private fun initAds(){
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                super.onAdLoaded(interstitialAd)
                mInterstitialAd = interstitialAd
                // The ad is shown only if loading finishes while mIsStop is false; otherwise it
                // stays in mInterstitialAd and is not shown here.
                if (mInterstitialAd != null && !this@SearchActivity.mIsStop) {
                    mInterstitialAd?.show(this@SearchActivity)
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
            }
        })
    }

    private fun initData() {
        findViewById<AppCompatButton>(R.id.search_button_view).setOnClickListener {
            //防快速多次点击
            if (FastClickUtil.isNotFastClick()) {
                // The search button closes this screen, and a fast repeated click is ignored.
                finish()
            }
        }
        findViewById<AppCompatEditText>(R.id.search_keyword_view).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val keyword = findViewById<AppCompatEditText>(R.id.search_keyword_view).text.toString()
                XLog.d("keyword=$keyword")
                // Every keystroke searches; the results of an earlier keyword are dropped.
                mSearchJob?.cancel()
                // Clearing the text empties the list at once instead of running a query.
                if (keyword.isNotEmpty()) {
                    searchByKeyword(keyword)
                } else {
                    mChineseEntityList.clear()
                    mMultiTypeAdapter.notifyDataSetChanged()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    private fun searchByKeyword(keyword: String) {
        mSearchJob = launch(Dispatchers.IO) {
            // Matches rows whose word or whose pinyin contains the keyword, so the user can type
            // either form.
            val query = mChineseEntityBox.query().contains(ChineseEntity_.word, keyword)
                    .or()
                    .contains(ChineseEntity_.pinyin, keyword).build()
            val resultList = query.find()
            // The query is closed as soon as its results have been read, before switching back to
            // the main thread.
            query.close()
            // withContext checks for cancellation on entry, so a search cancelled by a newer
            // keystroke does not touch the views.
            withContext(Dispatchers.Main) {
                // With no match the empty view takes the list's place; the list is hidden rather
                // than cleared.
                if (resultList.isEmpty()) {
                    findViewById<AppCompatTextView>(R.id.search_empty_view).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.search_recycler_view).visibility = View.GONE
                } else {
                    findViewById<AppCompatTextView>(R.id.search_empty_view).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.search_recycler_view).visibility = View.VISIBLE
                    mChineseEntityList.clear()
                    mChineseEntityList.addAll(resultList)
                    // This assigns the same list instance again; the notifyDataSetChanged call is
                    // what redraws the rows.
                    mMultiTypeAdapter.items = mChineseEntityList
                    mMultiTypeAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onWordClick(chineseEntity: ChineseEntity) {
        val intent = Intent(this, WritingActivity::class.java)
        intent.putExtra(WritingActivity.WORD, chineseEntity.word)
        intent.putExtra(WritingActivity.ID, chineseEntity.id)
        startActivity(intent)
        // The search screen is finished, so it is not left under the writing screen.
        finish()
    }
}
