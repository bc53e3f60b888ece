/*
 * Wraps one Play Billing client for one-time in-app products: it connects, looks up product
 * details and owned purchases, launches a purchase and acknowledges it. Callers use the shared
 * instance and must call startConnection with an activity first, because each other call does
 * nothing while the client is null. The activity given at connect time is kept and later used to
 * launch the billing flow. Billing callbacks are reposted to the main thread through one Handler.
 * Purchase results go to whichever listener the latest startPurchase stored.
 */
package com.lanralix.android.chinese.writing.subscription

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * Registers itself with the client through setListener, so results of every launched billing flow
 * arrive in onPurchasesUpdated.
 */
class GoogleSubscriptionManager private constructor() : PurchasesUpdatedListener {
    private var mBillingClient: BillingClient? = null
    private var mPurchaseListener: OnPurchaseListener? = null
    /**
     * Bound to the main looper so listener callbacks run on the UI thread, whatever thread the
     * billing library calls back on.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the activity from the first startConnection; startPurchase casts it back to Activity
     * to launch the flow.
     */
    private var mContext: Context? = null
    /**
     * True only after an OK setup or a repeat connect; failure, disconnect and endConnection set
     * it back to false.
     */
    var isSetupSuccess = false
        private set


    interface OnGetSkuDetailsListener {
        fun onGetSkuDetails(skuDetailsList: List<SkuDetails>?)

        fun onGetSkuDetailsError()
    }


    interface OnConnectListener {
        fun onConnected()

        fun onConnectedFailure()
    }

    interface OnPurchaseListener {
        fun onPurchased(purchase: Purchase)

        fun onPurchaseFailed()
    }

    fun startConnection(activity: AppCompatActivity?, connectListener: OnConnectListener?) {
        // Only the first call builds a client; later calls reuse it until endConnection clears it.
        if (mBillingClient == null) {
            mContext = activity
            // The !! throws if the first call passes a null activity.
            mBillingClient = BillingClient.newBuilder(activity!!)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build()

            mBillingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        isSetupSuccess = true
                        mHandler.post { connectListener?.onConnected() }
                    } else {
                        isSetupSuccess = false
                        mHandler.post { connectListener?.onConnectedFailure() }
                    }
                }

                // A dropped service is reported through the same failure callback; no reconnect is
                // attempted here.
                override fun onBillingServiceDisconnected() {
                    isSetupSuccess = false
                    mHandler.post { connectListener?.onConnectedFailure() }
                }
            })
        } else {
            // A client already exists, so report it as connected
            if (connectListener != null) {
                // The flag is set inside the posted block, so it changes only when the callback
                // runs, and only when a listener was given.
                mHandler.post {
                    isSetupSuccess = true
                    connectListener.onConnected()
                }
            }
        }
    }

    fun queryPurchases(purchaseResponseListener: PurchasesResponseListener) {
        // The response listener is called on the billing library's thread, not reposted through
        // mHandler.
        mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchaseResponseListener)
    }

    fun endConnection() {
        if (mBillingClient != null) {
            isSetupSuccess = false
            mBillingClient?.endConnection()
            // Clearing the field lets the next startConnection build and connect a fresh client.
            mBillingClient = null
        }
    }

    fun getSkuDetails(skuList: List<String>?, onGetSkuDetailsListener: OnGetSkuDetailsListener?) {
        if (mBillingClient == null) {
            return
        }
        val queryProductDetailsParams =
                SkuDetailsParams.newBuilder()
                        .setSkusList(skuList!!)
                        .setType(BillingClient.SkuType.INAPP)
                        .build()
        // If the caller passed no listener, the result is dropped.
        mBillingClient?.querySkuDetailsAsync(queryProductDetailsParams) { billingResult, skuDetailsList ->
            if (onGetSkuDetailsListener != null) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    mHandler.post { onGetSkuDetailsListener.onGetSkuDetails(skuDetailsList) }
                } else {
                    mHandler.post { onGetSkuDetailsListener.onGetSkuDetailsError() }
                }
            }
        }
    }

    fun startPurchase(skuDetails: SkuDetails?, onPurchaseListener: OnPurchaseListener?) {
        if (mBillingClient == null) {
            return
        }
        // Replaces any earlier listener, so only the latest caller hears the outcome.
        mPurchaseListener = onPurchaseListener

        val purchaseParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails!!)
                        .build()
        // Throws if mContext is null; the flow's result comes back through onPurchasesUpdated.
        mBillingClient?.launchBillingFlow((mContext as Activity?)!!, purchaseParams)
    }

    override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchases: List<Purchase>?
    ) {
        // A non-OK code, or OK with a null or empty list, yields a single failure callback.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                purchases != null && purchases.isNotEmpty()) {
            for (purchase in purchases) {
                // Pending or already acknowledged purchases produce no callback; a list holding
                // one PENDING purchase leaves the listener silent.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        // Success is reported only after acknowledgement returns OK, once per
                        // purchase, so two new purchases give two onPurchased calls.
                        acknowledgeOrder(purchase) { billResult ->
                            if (billResult.responseCode ==
                                    BillingClient.BillingResponseCode.OK) {
                                mPurchaseListener?.also {
                                    mHandler.post { it.onPurchased(purchase) }
                                }
                            } else {
                                mPurchaseListener?.also {
                                    mHandler.post { it.onPurchaseFailed() }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            mPurchaseListener?.also {
                mHandler.post { it.onPurchaseFailed() }
            }
        }
    }

    /**
     * Acknowledges by purchase token; a null response listener throws through the !! below.
     */
    fun acknowledgeOrder(
            purchase: Purchase,
            acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener?
    ) {
        if (mBillingClient == null) {
            return
        }
        val acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams,
                acknowledgePurchaseResponseListener!!)
    }

    companion object {
        /**
         * Created eagerly once; the private constructor makes this the only instance.
         */
        val instance = GoogleSubscriptionManager()
    }


}
