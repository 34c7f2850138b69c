package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * The base of every IAP V4 market (one object per store). IAPV4Impl sets [market] from the server's market list,
 * calls [marketConnect] and then the other calls, and hands the activity's lifecycle on.
 *
 * The product list the game sees is the server's list for this market ([internalProductInfo]), with the store's own
 * price and texts where the store describes the product; [getProductInfo] (by pid) reads it back.
 */
abstract class BaseMarketAPI() {

    /** This market as the server describes it (set by IAPV4Impl before marketConnect). */
    lateinit var market: IAPV4Impl.IAPV4Market

    /** True once the market has connected and loaded its products. */
    var isInitialized: Boolean = false

    /** The game's products of this market by market pid, consumables and subscriptions, from the last listing. */
    private val productInfoMap = LinkedHashMap<String, IAPV4Product>()

    abstract fun marketConnect(listener: IAPV4MarketInfoListener)

    abstract fun getProductInfo(listener: IAPV4ProductInfoListener)

    abstract fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener)

    abstract fun restore(listener: IAPV4RestoreListener)

    abstract fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener)

    /** A market without subscriptions answers NOT_SUPPORTED. */
    open fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.w("[HiveIAP] ${javaClass.simpleName} getSubscriptionProductInfo not supported")
        IAPV4Impl.onProductInfoFinish(notSupported("getSubscriptionProductInfo"), null, listener)
    }

    open fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.w("[HiveIAP] ${javaClass.simpleName} purchaseSubscriptionUpdate not supported")
        IAPV4Impl.onPurchaseFinish(notSupported("purchaseSubscriptionUpdate"), null, listener)
    }

    open fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.w("[HiveIAP] ${javaClass.simpleName} restoreSubscription not supported")
        IAPV4Impl.onRestoreFinish(notSupported("restoreSubscription"), null, listener)
    }

    /**
     * Finishes each pid in turn through [transactionFinish] and answers once, with the results and receipts in the
     * order of [marketPidList].
     */
    open fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        // An empty pid list is answered at once with empty lists.
        val results = ArrayList<ResultAPI>()
        val receipts = ArrayList<IAPV4Receipt?>()
        // A copy is taken, so the caller changing its list does not change what is finished.
        val pids = ArrayList(marketPidList)
        fun next() {
            if (results.size == pids.size) {
                IAPV4Impl.onTransactionMultiFinish(results, pids, receipts, listener)
                return
            }
            // results.size is the index of the next pid. The next finish starts only from the
            // previous one's callback, so the finishes run in order and never overlap. If
            // transactionFinish answers synchronously, each pid adds a stack frame.
            transactionFinish(pids[results.size], IAPV4Impl.MultiFinishPart { result, receipt ->
                results.add(result)
                receipts.add(receipt)
                next()
            })
        }
        next()
    }

    private fun notSupported(api: String) =
        ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] ${javaClass.simpleName} $api not supported")

    /** The game's product for [marketPid], once the products were listed. */
    fun getProductInfo(marketPid: String?): IAPV4Product? = synchronized(productInfoMap) { productInfoMap[marketPid] }

    /** Lists the consumable products: the server's products of this market, merged with [productInfoList]. */
    fun internalProductInfo(marketName: String, productInfoList: ArrayList<out Any?>, listener: IAPV4ProductInfoListener) {
        // SUBSCRIPTION with matching false selects every product type except subscription.
        loadProductInfo(marketName, productInfoList, IAPV4Product.SUBSCRIPTION, false, listener)
    }

    /** Lists the subscription products, as [internalProductInfo] does the consumables. */
    fun internalSubscriptionProductInfo(marketName: String, productInfoList: ArrayList<out Any?>, listener: IAPV4ProductInfoListener) {
        loadProductInfo(marketName, productInfoList, IAPV4Product.SUBSCRIPTION, true, listener)
    }

    /**
     * Asks the server for the game's products in this market. Where the store has described its products
     * ([productInfoList] holds MarketProducts), only those the store knows are kept, with the store's price and texts
     * (what the player pays); a store that describes none (a pid list or an empty list) sells the server's products
     * as listed. All are kept for [getProductInfo], replacing the kept products of the kind listed (a store that
     * describes only that kind leaves the other kind's as they were); the listener gets those whose type is, or is
     * not, [type].
     */
    private fun loadProductInfo(marketName: String, productInfoList: ArrayList<*>, type: String, matching: Boolean, listener: IAPV4ProductInfoListener) {
        // Entries that are not MarketProducts, such as pid strings, are ignored. For two
        // MarketProducts with one market pid, the last one wins.
        val storeProducts = productInfoList.filterIsInstance<MarketProduct>().associateBy { it.marketPid }
        // Both consumable and subscription pids are asked for, so one listing returns products of
        // both kinds.
        val pids = ArrayList<String>().apply {
            addAll(market.marketPidList)
            addAll(market.marketSubscriptionPidList)
        }
        // The listener is answered from this background coroutine, not from the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            val (result, serverProducts) = IAPV4Network.product(market.iapType.value, pids)
            // On failure the kept products are left as they were.
            if (serverProducts == null) {
                LoggerImpl.w("[HiveIAP] $marketName product info failed: $result")
                IAPV4Impl.onProductInfoFinish(result, null, listener)
                return@launch
            }
            val products = toProducts(serverProducts, storeProducts)
            synchronized(productInfoMap) {
                // Only the listed kind is dropped; then every returned product is put back.
                // Example: listing consumables drops the kept consumables, and the subscriptions
                // are replaced only where the server returned them.
                productInfoMap.values.removeAll { (it.productType == type) == matching }
                products.forEach { productInfoMap[it.marketPid] = it }
            }
            val list = ArrayList(products.filter { (it.productType == type) == matching })
            LoggerImpl.i("[HiveIAP] $marketName product info: ${list.size} of ${products.size}")
            IAPV4Impl.onProductInfoFinish(result, list, listener)
        }
    }

    private fun toProducts(serverProducts: JSONArray, storeProducts: Map<String, MarketProduct>): List<IAPV4Product> {
        val products = ArrayList<IAPV4Product>()
        for (i in 0 until serverProducts.length()) {
            // An entry that is not an object is skipped.
            val item = serverProducts.optJSONObject(i) ?: continue
            // A missing market_pid gives the key "".
            val pid = item.optString("market_pid")
            val productType = item.optString("product_type", IAPV4Product.CONSUMABLE)
            if (storeProducts.isEmpty()) {
                // Without store descriptions, the server's texts are used and a missing price
                // becomes 0.0.
                products.add(IAPV4Product(productType, pid, item.optString("currency"), item.optDouble("price", 0.0),
                    item.optString("title"), item.optString("description")))
                continue
            }
            // A product the store does not know is dropped. For a known product, the store's price
            // and texts replace the server's.
            val store = storeProducts[pid]
            if (store == null) {
                LoggerImpl.w("[HiveIAP] ${javaClass.simpleName} product not in the store: $pid")
                continue
            }
            products.add(IAPV4Product(productType, pid, store.marketCurrency, store.marketPrice, store.marketTitle, store.marketDescription))
        }
        return products
    }

    open fun onResume(activity: Activity) {
        LoggerImpl.v("[HiveIAP] ${javaClass.simpleName} onResume")
    }

    open fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] ${javaClass.simpleName} onPause")
    }

    open fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] ${javaClass.simpleName} onDestroy")
    }

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.v("[HiveIAP] ${javaClass.simpleName} onActivityResult $requestCode $resultCode")
    }
}
