// Stand-in for the Play billing library (not served; the store's billing service can't be had).
// Connection, purchases query, product details and acknowledge answer OK; purchases query finds
// none (unpaid); the purchase flow answers USER_CANCELED unless a test sets answerPurchase.
// Every answer comes on the main looper after the call returns.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String)

class Purchase(val purchaseToken: String, val purchaseState: Int, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetailsParams(val skus: List<String>) {
    class Builder {
        private var skus = listOf<String>()
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String?) {
    class Builder {
        private var token: String? = null
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private val handler = Handler(Looper.getMainLooper())

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    /**
     * Answers OK without reaching any store; the real BillingClient binds to the Play Store
     * service and can answer an error or call onBillingServiceDisconnected.
     */
    fun startConnection(listener: BillingClientStateListener) {
        handler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {}

    /**
     * Always answers an empty list, unlike the real client, which returns the purchases the user
     * owns.
     */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        handler.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), emptyList()) }
    }

    /**
     * Makes a SkuDetails for every requested id, existing or not; the real client returns only
     * products set up for the app.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        handler.post {
            listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skus.map { SkuDetails(it) })
        }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchased = answerPurchase
        handler.post {
            if (purchased) {
                val purchase = Purchase("token-" + params.skuDetails?.sku, Purchase.PurchaseState.PURCHASED, false)
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            } else {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        handler.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    companion object {
        /** Set only by a test's own call: the purchase flow then answers one purchase. */
        @JvmStatic
        var answerPurchase = false

        fun newBuilder(context: Context) = Builder()
    }
}
