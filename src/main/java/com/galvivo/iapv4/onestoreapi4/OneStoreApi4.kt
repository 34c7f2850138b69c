/*
 * Connects the game's IAP layer to ONE store through the older SDK. marketConnect loads the app's
 * products and keeps only those whose ids are in the market's pid list. purchase needs its pid in
 * that table and ends in IAPV4Impl.onPurchaseFinish, with a receipt built from the store's
 * response. restore and transactionFinish never call the store: they rebuild receipts from
 * IAPV4Impl.TransactionInfo records of ONE store that belong to the signed-in player. The helper
 * is built on first use and dropped in onDestroy, so the next call builds a fresh one.
 */
package com.galvivo.iapv4.onestoreapi4

import android.app.Activity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveCoreInitProvider
import com.skplanet.dodo.IapPlugin
import java.util.UUID

/**
 * ONE store over its older IAP SDK v16 ("API v4"), over [OneStoreApi4Helper]. The app's ONE store app id comes from
 * hive_config: `<providers><onestore appId="..."/></providers>`. The store sells consumables only and keeps no list
 * of what a player owns: a paid purchase stays in IAPV4Impl.TransactionInfo (with its receipt and the player who paid)
 * until transactionFinish, and restore hands back the signed-in player's unfinished ones from there. Its receipts are
 * ONE store receipts ([IAPV4Type.ONESTORE]).
 */
object OneStoreApi4 : BaseMarketAPI() {

    /**
     * Set once a payment request passes its checks, and cleared in that payment's callback or in
     * onDestroy; while it is set, another purchase is refused with IN_PROGRESS.
     */
    internal var isPurchasing = false

    /**
     * Holds the products marketConnect kept, keyed by store id in the store's order. Each access
     * here locks on the map itself, because marketConnect's callback refills it while
     * getProductInfo and purchase read it.
     */
    internal val oneStoreApi4Products = LinkedHashMap<String, OneStoreApi4Product>()

    /**
     * Built by the first helper() call and dropped in onDestroy, both under the object's own lock.
     */
    private var helper: OneStoreApi4Helper? = null

    init {
        LoggerImpl.v("[HiveIAP] create OneStoreApi4")
    }

    /**
     * Read from hive_config on every use; optString gives an empty string when the attribute is
     * missing, and marketConnect turns that into INVALID_PARAM.
     */
    private val appId: String
        get() = ConfigurationImpl.getProviderFromHiveConfig("onestore").optString("@appId")

    /**
     * Shares the object lock with onDestroy and purchase, so only one helper is kept at a time; it
     * is built from the app's init context, not from an Activity.
     */
    private fun helper(): OneStoreApi4Helper = synchronized(this) {
        helper ?: OneStoreApi4Helper(HiveCoreInitProvider.getInitContext(), appId).also { helper = it }
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] OneStoreApi4 destroy")
        // Reset first, so that after a destroy marketConnect must run again and a new purchase is
        // not refused as in progress.
        isInitialized = false
        isPurchasing = false
        synchronized(this) {
            // exit releases the SDK plugin; the next helper() call builds a new helper with a new
            // plugin.
            helper?.exit()
            helper = null
        }
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] OneStoreApi4 marketConnect")
        // The listener gets this same one-type list whatever the outcome.
        val types = arrayListOf(market.iapType)
        val pids = market.marketPidList
        // With no pids no product could be kept, so connecting fails before any store call.
        if (pids.isEmpty()) {
            LoggerImpl.e("[HiveIAP] OneStoreApi4 pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStoreApi4 pids is nothing"), types)
            return
        }
        if (appId.isBlank()) {
            LoggerImpl.e("[HiveIAP] OneStoreApi4 appId is not in hive_config.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStoreApi4 appId is not in hive_config"), types)
            return
        }
        // The callback runs once; the response is null on an SDK error, an unreadable answer or a
        // non-success code.
        helper().requestProductInfo { response, code, message ->
            if (response == null) {
                LoggerImpl.w("[HiveIAP] OneStoreApi4 product info failed: $code ($message)")
                isInitialized = false
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStoreApi4 product info failed: $code ($message)"), types)
                return@requestProductInfo
            }
            // Clearing and refilling happen in one locked block, so readers never see half a
            // table. A store product whose id is not in pids is dropped, and a pid the store lacks
            // gets no entry: pids [a, b] and store products [b, c] leave only b.
            synchronized(oneStoreApi4Products) {
                oneStoreApi4Products.clear()
                response.result.product?.filter { it.id in pids }?.forEach { oneStoreApi4Products[it.id] = OneStoreApi4Product(it) }
            }
            LoggerImpl.i("[HiveIAP] OneStoreApi4 setup finished: ${oneStoreApi4Products.keys}")
            // Set only after the table is filled, so a caller told of success can purchase at
            // once.
            isInitialized = true
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStoreApi4 success"), types)
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] OneStoreApi4 productInfo")
        // Copied under the lock, so internalProductInfo works on a snapshot rather than on the
        // live map.
        internalProductInfo("OneStoreApi4", synchronized(oneStoreApi4Products) { ArrayList(oneStoreApi4Products.values) }, listener)
    }

    /**
     * The lock covers only sending the request; the answer comes later, so isPurchasing is what
     * keeps a second purchase out until the callback clears it.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] OneStoreApi4 purchase: $marketPid")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OneStoreApi4 purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] OneStoreApi4 purchase error: now Purchasing!"), null, listener)
            return
        }
        // Both are needed: productInfo goes into the receipt, and the store product supplies the
        // title sent with the payment.
        val productInfo = getProductInfo(marketPid)
        val product = synchronized(oneStoreApi4Products) { oneStoreApi4Products[marketPid] }
        if (marketPid.isBlank() || productInfo == null || product == null) {
            LoggerImpl.w("[HiveIAP] OneStoreApi4 purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] OneStoreApi4 purchase error: need product info for market pid"), null, listener)
            return
        }
        // Set only after every check passes, so an invalid pid never blocks later purchases.
        isPurchasing = true
        // Taken before payment, so the receipt names the player who started it even if the
        // signed-in account changes before the answer arrives.
        val purchaseVid = HiveLifecycle.account.vid
        // A random UUID becomes this payment's tid, and additionalInfo is sent as bpInfo when it
        // is not null.
        helper().requestPayment(marketPid, product.marketTitle, UUID.randomUUID().toString(), additionalInfo) { response, code, message ->
            val text = "[HiveIAP] OneStoreApi4 purchase $marketPid: $code ($message)"
            // Success needs a response. A null response with ERROR_USER_CANCELED is a cancel, and
            // any other code is a payment failure, including the empty code of an unreadable
            // answer.
            val result = when {
                response != null -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, text)
                code == IapPlugin.ERROR_USER_CANCELED -> ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, text)
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, text)
            }
            LoggerImpl.i(text)
            // A success response that lists no product cannot make a receipt, so it is reported
            // below as RESPONSE_FAIL with ", no product" added instead of as success.
            val receipt = if (response != null && !response.result.product.isNullOrEmpty()) {
                OneStoreApi4Receipt(productInfo, additionalInfo, purchaseVid, response)
            } else null
            // Cleared before the finish, so a purchase started from the listener is not refused.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(if (response != null && receipt == null) ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "$text, no product") else result, receipt, listener)
        }
    }

    /** A receipt again from an unfinished purchase's record; null when the record is not this market's. */
    private fun receiptOf(transaction: TransactionInfo.Transaction): IAPV4Receipt? {
        val productInfo = getProductInfo(transaction.marketPid) ?: return null
        val response = OneStoreApi4Helper.toResponse(transaction.receipt) ?: return null
        // The stored response must name the same product; a record whose JSON parses but names
        // another product gives no receipt.
        if (response.result.product?.firstOrNull()?.id != transaction.marketPid) return null
        return OneStoreApi4Receipt(productInfo, transaction.additionalInfo, transaction.purchaseVid, response)
    }

    /** The signed-in player's unfinished ONE store purchases. */
    private fun ownTransactions() = TransactionInfo.get().filter {
        // A record without purchaseVid never matches, even when no player is signed in and the
        // current vid is null too.
        it.marketId == IAPV4Type.ONESTORE.value && it.purchaseVid != null && it.purchaseVid == HiveLifecycle.account.vid
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] OneStoreApi4 restore")
        // Records that cannot be turned back into receipts are skipped silently, so an unreadable
        // record counts as not owned.
        val receipts = ArrayList(ownTransactions().mapNotNull { receiptOf(it) })
        // RESTORE_NOT_OWNED comes only from an empty list; nothing is asked of the store.
        if (receipts.isEmpty()) {
            LoggerImpl.i("[HiveIAP] OneStoreApi4 restore not owned.")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] OneStoreApi4 restore not owned"), null, listener)
            return
        }
        LoggerImpl.i("[HiveIAP] OneStoreApi4 restore owned: ${receipts.size}")
        IAPV4Impl.onRestoreFinish(ResultAPI(), receipts, listener)
    }

    /** The store has nothing to consume: finishing closes the purchase's record (IAPV4Impl drops it and tells the server). */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] OneStoreApi4 transactionFinish : $marketPid")
        // If several unfinished records share this pid, only the first one is looked at.
        val receipt = ownTransactions().firstOrNull { it.marketPid == marketPid }?.let { receiptOf(it) }
        if (receipt == null) {
            val message = "[HiveIAP] OneStoreApi4 transactionFinish - not owned purchase item : $marketPid"
            LoggerImpl.d(message)
            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.NOT_OWNED, ResultAPI.Code.IAPV4ResponseError, message), marketPid, null, listener)
            return
        }
        // Success here only means the record was found and its receipt rebuilt; no store call is
        // made.
        IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStoreApi4 transactionFinish successful"), marketPid, receipt, listener)
    }
}
