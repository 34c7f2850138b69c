package com.galvivo.iapv4.amazon

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The Amazon Appstore calls of the Amazon market. The Appstore answers every request through one listener; each
 * request keeps its callback under the request id the Appstore gave it, and the answer with that id calls it once.
 * Purchase updates come in pages: the callback gets the receipts of all pages together.
 */
internal class AmazonStoreHelper {
    /**
     * Guards the three callback maps and the registration. Requests add to the maps and the
     * listener takes from them.
     */
    private val lock = Any()
    private val productDataCallbacks = HashMap<RequestId, (ProductDataResponse) -> Unit>()
    private val purchaseCallbacks = HashMap<RequestId, (PurchaseResponse) -> Unit>()
    private val purchaseUpdatesCallbacks = HashMap<RequestId, PurchaseUpdates>()

    /** The application the listener is registered with; a new one (a restarted app) registers it again. */
    private var registeredContext: Context? = null

    /** The Appstore user, asked for on resume; unknown while the game is in the background (the user may change). */
    var userData: UserData? = null
        private set

    /** One purchase-updates query: its callback and the receipts of the pages so far. */
    private class PurchaseUpdates(val callback: (PurchaseUpdatesResponse, List<Receipt>) -> Unit) {
        val receipts = ArrayList<Receipt>()
    }

    private val listener = object : PurchasingListener {
        override fun onUserDataResponse(response: UserDataResponse) {
            LoggerImpl.v("[HiveIAP] Amazon onUserDataResponse: ${response.requestStatus}")
            if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
                userData = response.userData
            }
        }

        override fun onProductDataResponse(response: ProductDataResponse) {
            LoggerImpl.v("[HiveIAP] Amazon onProductDataResponse: ${response.requestStatus}, unavailable: ${response.unavailableSkus}")
            // The callback runs outside the lock. An answer with an unknown or already used
            // request id is dropped.
            synchronized(lock) { productDataCallbacks.remove(response.requestId) }?.invoke(response)
        }

        override fun onPurchaseResponse(response: PurchaseResponse) {
            LoggerImpl.v("[HiveIAP] Amazon onPurchaseResponse: ${response.requestStatus}")
            synchronized(lock) { purchaseCallbacks.remove(response.requestId) }?.invoke(response)
        }

        override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
            LoggerImpl.v("[HiveIAP] Amazon onPurchaseUpdatesResponse: ${response.requestStatus}, more: ${response.hasMore()}")
            // The entry goes for every page. Only a further page puts it back, under that page's
            // new request id.
            val updates = synchronized(lock) { purchaseUpdatesCallbacks.remove(response.requestId) } ?: return
            if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                updates.receipts.addAll(response.receipts)
                if (response.hasMore()) {
                    // Passing false goes on from the last page instead of starting over, and the
                    // same PurchaseUpdates keeps gathering receipts.
                    synchronized(lock) {
                        register()
                        purchaseUpdatesCallbacks[PurchasingService.getPurchaseUpdates(false)] = updates
                    }
                    return
                }
            }
            // Also reached when a page fails, with the receipts of the pages that succeeded before
            // it.
            updates.callback(response, updates.receipts)
        }
    }

    /** Registers the listener with the game's application, once per application. Called holding [lock]. */
    private fun register() {
        val context = HiveActivity.recentActivity.applicationContext
        // Compared by identity: only a different application object registers the listener again.
        if (registeredContext !== context) {
            LoggerImpl.v("[HiveIAP] Amazon registerListener")
            PurchasingService.registerListener(context, listener)
            registeredContext = context
        }
    }

    fun getProductData(skus: List<String>, callback: (ProductDataResponse) -> Unit) {
        synchronized(lock) {
            register()
            // The request id exists only once the request is sent, so sending and storing share
            // the lock. An answer that arrives first waits for the lock and then finds its
            // callback.
            productDataCallbacks[PurchasingService.getProductData(skus.toSet())] = callback
        }
    }

    /** All the user's receipts the Appstore hands out (unfulfilled consumables, entitlements, subscriptions). */
    fun getPurchaseUpdates(callback: (PurchaseUpdatesResponse, List<Receipt>) -> Unit) {
        synchronized(lock) {
            register()
            purchaseUpdatesCallbacks[PurchasingService.getPurchaseUpdates(true)] = PurchaseUpdates(callback)
        }
    }

    fun purchase(sku: String, callback: (PurchaseResponse) -> Unit) {
        synchronized(lock) {
            register()
            purchaseCallbacks[PurchasingService.purchase(sku)] = callback
        }
    }

    /** The game is back: the listener is registered and the Appstore user asked for, if not known. */
    fun onResume() {
        synchronized(lock) {
            register()
            // Asked for only while unknown. The answer sets userData only when it succeeds.
            if (userData == null) PurchasingService.getUserData()
        }
    }

    /** The game goes to the background, where the Appstore user may change: it is asked for again on resume. */
    fun onPause() {
        userData = null
    }
}
