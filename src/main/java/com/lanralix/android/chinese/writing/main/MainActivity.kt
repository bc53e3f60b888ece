/*
 * Shows every stored word as a four-column grid and opens a writing screen for the word tapped.
 * Words are loaded from the ObjectBox store on an IO coroutine, then handed to the adapter on the
 * main thread, and the grid scrolls to the first unpractised word. A WordChangeEvent marks a word
 * practised in the in-memory list and redraws the grid. A launch counter kept in shared
 * preferences decides when to show the rating or VIP dialog. Buying VIP is chained through
 * callbacks: connect, then fetch product details, then start the purchase, then store the result
 * in MMKV.
 */
package com.lanralix.android.chinese.writing.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.material.snackbar.Snackbar
import com.gyf.immersionbar.ImmersionBar
import com.lxj.xpopup.XPopup
import com.tencent.mmkv.MMKV
import com.lanralix.android.chinese.writing.R
import com.lanralix.android.chinese.writing.app.ObjectBox
import com.lanralix.android.chinese.writing.app.ScopedAppActivity
import com.lanralix.android.chinese.writing.common.Constants
import com.lanralix.android.chinese.writing.entity.ChineseEntity
import com.lanralix.android.chinese.writing.event.WordChangeEvent
import com.lanralix.android.chinese.writing.search.SearchActivity
import com.lanralix.android.chinese.writing.setting.SettingActivity
import com.lanralix.android.chinese.writing.subscription.GoogleSubscriptionManager
import com.lanralix.android.chinese.writing.utils.FastClickUtil
import com.lanralix.android.chinese.writing.utils.SharedPreferenceUtil
import com.lanralix.android.chinese.writing.utils.TrackEventUtils
import com.lanralix.android.chinese.writing.writing.WritingActivity
import io.objectbox.Box
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : ScopedAppActivity(),
    WordItemBinder.WordItemClickListener,
    GoogleSubscriptionManager.OnConnectListener,
    GoogleSubscriptionManager.OnPurchaseListener {

    private lateinit var mMultiTypeAdapter: MultiTypeAdapter
    /**
     * Starts empty, so a WordChangeEvent that arrives before the load finishes finds nothing to
     * mark; replaced as a whole once the load completes.
     */
    var mWordList = listOf<ChineseEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The check avoids registering twice; the matching unregister is in onDestroy, and
        // onWordChangeEvent only receives events while registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        ImmersionBar.with(this).apply {
            statusBarColor(R.color.colorPrimary)
            navigationBarColor(R.color.colorPrimary)
        }.init()
        initView()
        initData()
    }

    private fun initView() {
        mMultiTypeAdapter = MultiTypeAdapter()
        // Each ChineseEntity row is drawn by WordItemBinder, and taps come back to this activity
        // through onWordClick.
        mMultiTypeAdapter.register(ChineseEntity::class, WordItemBinder(this))
        main_word_recycler_view.adapter = mMultiTypeAdapter
        main_word_recycler_view.layoutManager = GridLayoutManager(this, 4, RecyclerView.VERTICAL, false)

        main_menu_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                startActivity(Intent(this, SettingActivity::class.java))
            }
        }
        main_search_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                startActivity(Intent(this, SearchActivity::class.java))
            }
        }
        main_vip_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                showVipDialog()
            }
        }
    }

    private fun initData() {
        // The store read runs off the main thread; only the adapter and scroll updates switch back
        // to Main, because views may only be touched there.
        launch(Dispatchers.IO) {
            val wordBox: Box<ChineseEntity> =
                ObjectBox.boxStore.boxFor(ChineseEntity::class.java)
            val list = wordBox.all
            withContext(Dispatchers.Main) {
                mWordList = list
                mMultiTypeAdapter.items = mWordList
                mMultiTypeAdapter.notifyDataSetChanged()

                // Scroll to the first word not yet practised
                var position = 0
                // Finds the index of the first entity whose isExercise is false; if every word is
                // practised or the list is empty, position stays 0 and the grid scrolls to the
                // top.
                for (entity in mWordList) {
                    if (!entity.isExercise) {
                        position = mWordList.indexOf(entity)
                        break
                    }
                }
                main_word_recycler_view.scrollToPosition(position)
            }
        }
        // The counter cycles through six launches: stored 0 or below counts as 1 and 2 is saved,
        // then 3, 4 and 5; on the fifth launch 6 is saved and the rating dialog may show; on the
        // sixth launch it resets to 0 and the VIP dialog may show.
        var startCount = SharedPreferenceUtil.getInt(Constants.START_COUNT)
        if (startCount <= 0) {
            startCount = 1
        }
        if (startCount == 5) {
            SharedPreferenceUtil.put(Constants.START_COUNT, startCount + 1)
            // The rating prompt is skipped once IS_RATING is set, which only happens after the
            // user accepts it.
            if (!SharedPreferenceUtil.getBoolean(Constants.IS_RATING)) {
                showRatingDialog()
            }
        } else if (startCount > 5) {
            SharedPreferenceUtil.put(Constants.START_COUNT, 0)
            // The VIP prompt is shown only to users whose IS_VIP flag in MMKV is false.
            if (!MMKV.defaultMMKV()?.decodeBool(Constants.IS_VIP)!!) {
                showVipDialog()
            }
        } else {
            SharedPreferenceUtil.put(Constants.START_COUNT, startCount + 1)
        }
    }

    private fun showRatingDialog() {
        XPopup.Builder(this)
            .asConfirm(getString(R.string.str_thank_title),
                getString(R.string.str_thank_to_use),
                getString(R.string.str_cancel),
                getString(R.string.str_zhichi),
                {
                    // Opens the store listing in the store app; if no activity can handle the
                    // intent, the exception is swallowed, but IS_RATING is still set, so the
                    // prompt is not repeated.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.lanralix.android.chinese.writing")
                    intent.setPackage("com.android.vending")
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    SharedPreferenceUtil.put(Constants.IS_RATING, true)
                }, {

                }, false)
            .show()
    }

    /**
     * Called on the main thread so it can update the adapter directly; only the in-memory copy is
     * changed here, and notifyDataSetChanged redraws every cell so the done mark appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWordChangeEvent(wordChangeEvent: WordChangeEvent) {
        val id = wordChangeEvent.id
        for (entity in mWordList) {
            if (entity.id == id) {
                entity.isExercise = true
                break
            }
        }
        mMultiTypeAdapter.notifyDataSetChanged()
    }

    private fun showVipDialog() {
        XPopup.Builder(this)
            .asConfirm(getString(R.string.str_vip_title),
                getString(R.string.str_vip_content),
                resources.getString(R.string.str_cancel),
                resources.getString(R.string.str_vip_buy),
                {
                    TrackEventUtils.trackEvent(Constants.EVENT_REMOVE_ADS)
                    // This activity is passed as both the connect listener and the purchase
                    // listener, so the result arrives in onConnected or onConnectedFailure, and
                    // later in onPurchased or onPurchaseFailed.
                    GoogleSubscriptionManager.instance.startConnection(this, this)
                }, {

                }, false)
            .show()
    }

    override fun onWordClick(chineseEntity: ChineseEntity) {
        val intent = Intent(this, WritingActivity::class.java)
        intent.putExtra(WritingActivity.WORD, chineseEntity.word)
        // Both the word and its id are sent so the writing screen can report the id back through a
        // WordChangeEvent.
        intent.putExtra(WritingActivity.ID, chineseEntity.id)
        startActivity(intent)
    }

    private fun purchase() {
        val skuList = listOf(Constants.WRITING_BUY_4_99)
        // Only the first returned product is bought; a null list does nothing, and an empty list
        // shows the error snackbar.
        GoogleSubscriptionManager.instance.getSkuDetails(skuList, object : GoogleSubscriptionManager.OnGetSkuDetailsListener {
            override fun onGetSkuDetails(skuList: List<SkuDetails>?) {
                if (skuList != null) {
                    if (skuList.isNotEmpty()) {
                        GoogleSubscriptionManager.instance.startPurchase(skuList[0], this@MainActivity)

                    } else {
                        //Error Service
                        Snackbar.make(main_vip_view, "服务链接异常", Snackbar.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onGetSkuDetailsError() {
                //Error Service
                Snackbar.make(main_vip_view, "服务链接异常", Snackbar.LENGTH_SHORT).show()
            }

        })
    }

    override fun onConnected() {
        val skuList = listOf(Constants.WRITING_BUY_4_99)
        GoogleSubscriptionManager.instance.getSkuDetails(skuList, object : GoogleSubscriptionManager.OnGetSkuDetailsListener {
            override fun onGetSkuDetails(skuList: List<SkuDetails>?) {
                // The product details fetched here are not used; they only confirm that the
                // service answered before purchase() fetches them again and starts the purchase.
                if (GoogleSubscriptionManager.instance.isSetupSuccess) {
                    purchase()
                } else {
                    //api 错误
                    Snackbar.make(main_vip_view, "服务链接异常", Snackbar.LENGTH_SHORT).show()
                }
            }

            override fun onGetSkuDetailsError() {
                //api 错误
                MMKV.defaultMMKV()?.encode(Constants.IS_VIP, false)
                Snackbar.make(main_vip_view, "服务链接异常", Snackbar.LENGTH_SHORT).show()
            }
        })
    }

    override fun onConnectedFailure() {
        //Error Service
        MMKV.defaultMMKV()?.encode(Constants.IS_VIP, false)
        Snackbar.make(main_vip_view, "服务链接异常", Snackbar.LENGTH_SHORT).show()
    }

    override fun onPurchased(purchase: Purchase) {
        TrackEventUtils.trackEvent(Constants.EVENT_REMOVE_ADS_SUCCESS)
        // Hides the VIP button at once; the stored flag then stops the VIP dialog on later
        // launches.
        main_vip_view.visibility = View.GONE
        MMKV.defaultMMKV()?.encode(Constants.IS_VIP, true)
        Snackbar.make(main_vip_view, resources.getString(R.string.str_is_vip), Snackbar.LENGTH_SHORT).show()
    }

    override fun onPurchaseFailed() {
        TrackEventUtils.trackEvent(Constants.EVENT_REMOVE_ADS_FAILURE)
        MMKV.defaultMMKV()?.encode(Constants.IS_VIP, false)
        Snackbar.make(main_vip_view, "服务链接异常", Snackbar.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Ends the billing connection opened by showVipDialog so it does not outlive the activity.
        GoogleSubscriptionManager.instance.endConnection()
    }
}
