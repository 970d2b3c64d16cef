/*
 * Stand-in for the Play billing client (com.android.billingclient.api), which is not served here: only the
 * members the app calls. It answers unpaid: no purchases, and a billing flow ends as cancelled. Only a test's
 * own call may record a purchase (BillingClient.purchases); then the flow and the purchase query return it.
 * Like the real client, it calls back on the main thread after the call has returned.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class ProductDetails(val productId: String)

class Purchase(val products: List<String>, val purchaseToken: String) {
    /**
     * This is always PURCHASED. The real client can also report PENDING (2), which this stub
     * lacks.
     */
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder {
            private lateinit var details: ProductDetails
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun build() = ProductDetailsParams(details)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) =
            apply { list = productDetailsParamsList }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String) {
        class Builder {
            private var id = ""
            fun setProductId(productId: String) = apply { id = productId }
            /**
             * The type is ignored here; the real builder requires it and throws without it.
             */
            fun setProductType(productType: String) = this
            fun build() = Product(id)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { list = productList }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams {
    class Builder {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    private val handler = Handler(Looper.getMainLooper())
    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        // Ready at once, before the setup callback runs; the real client is ready only once its
        // service connects.
        isReady = true
        handler.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: (BillingResult, List<ProductDetails>) -> Unit) {
        val details = params.productList.map { ProductDetails(it.productId) }
        handler.post { listener(BillingResult(BillingResponseCode.OK), details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val wanted = params.productDetailsParamsList.map { it.productDetails.productId }
        val bought = purchases.filter { it.products[0] in wanted }.toMutableList()
        handler.post {
            if (bought.isEmpty()) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), bought)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, List<Purchase>) -> Unit) {
        // Returns every recorded purchase whatever type was set, while the real query returns only
        // that type.
        val owned = purchases.toList()
        handler.post { listener(BillingResult(BillingResponseCode.OK), owned) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: (BillingResult) -> Unit) {
        purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        handler.post { listener(BillingResult(BillingResponseCode.OK)) }
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Throws NullPointerException when no listener was set; the real builder throws
         * IllegalArgumentException.
         */
        fun build() = BillingClient(listener!!)
    }

    companion object {
        /** The purchases this device owns: none, unless a test records one. */
        val purchases = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
