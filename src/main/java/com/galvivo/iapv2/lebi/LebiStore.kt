/*
 * Runs the Lebi market for IAP V2, with every server call going through the shared
 * LebiStoreHelper. initialize must come first: it needs market to be set, and it stores the charge
 * page URL that a purchase's charge step opens. A purchase reads the balance, may detour through
 * the charge dialog and page, and ends in finishPurchaseTransaction, which hands the order to the
 * IAP server. restore replays the unfinished Lebi entries of IAPV2Impl.TransactionInfo on a
 * background coroutine. The isPurchasing and isRestoring flags are shared by purchase and restore,
 * so a call that finds either one set is answered IN_PROGRESS.
 */
package com.galvivo.iapv2.lebi

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiStoreChargeDialog
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.IAPV2Impl
import unnamed.IAPV2Impl.InternalPurchaseListener
import unnamed.IAPV2Impl.InternalRestoreListener

/**
 * The Lebi store: products are bought with the player's Lebi balance, which the player tops up on the store's charge
 * page. A bought product is handed to the IAP server, which gives it to the game; until then it is kept in
 * IAPV2Impl.TransactionInfo, and restore hands it over again.
 */
object LebiStore : IAPV2BaseMarketAPI() {
    /**
     * The helper's chargeUrl stays null until initialize succeeds.
     */
    val mHelper = LebiStoreHelper()

    /** Set while a purchase (with its charge) runs; the balance listener clears it on its own failures. */
    var isPurchasing = false
    /**
     * This is cleared only after the restore coroutine has handed over every pending entry.
     */
    private var isRestoring = false

    /**
     * The purchase's balance and charge listeners get this handler, so a purchase that restarts
     * after the charge page closes reads the balance again on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.i("[HiveIAP] LebiStore initialize")
        // market is lateinit, so it must be set before this call or reading it throws.
        mHelper.initialize(market.marketAppId) { result ->
            isInitialized = result.isSuccess
            // A failure keeps the helper's error code but is given the IAPFailMarketInitialize
            // code; success and failure both list HIVE_LEBI as the only type.
            val answer = if (result.isSuccess) result
            else ResultAPI(result.errorCode, ResultAPI.Code.IAPFailMarketInitialize, result.message)
            listener.onIAPMarketInfo(answer, arrayListOf(IAP.IAPType.HIVE_LEBI))
        }
    }

    /** The server's shop for Lebi, answered with the player's balance. */
    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore shopInfo")
        // An empty market product list makes internalShopInfo keep every product the server sells.
        internalShopInfo("LebiStore", mutableListOf(), locationCode, object : IAP.IAPShopInfoListener {
            override fun onIAPShopInfo(result: ResultAPI, iapShop: IAP.IAPShop?, balance: Int) {
                if (result.isFailure) {
                    listener.onIAPShopInfo(result, iapShop, balance)
                    return
                }
                // The balance call's own result is dropped: a shop that was read is answered with
                // its success even when the balance read fails, and the balance is then 0.
                mHelper.balance { _, lebiBalance -> listener.onIAPShopInfo(result, iapShop, lebiBalance) }
            }
        })
    }

    /** Reads the balance first: within it the product is bought, above it the charge dialog opens. */
    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.i("[HiveIAP] LebiStore purchase: $pid")
        // When both flags are set, the code and message name purchasing.
        if (isPurchasing || isRestoring) {
            IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                if (isPurchasing) ResultAPI.Code.IAPInProgressPurchasing else ResultAPI.Code.IAPInProgressRestoring,
                "[HiveIAP] LebiStore purchase error: now ${if (isPurchasing) "Purchasing" else "Restoring"}!"), null, listener)
            return
        }
        // This flag is cleared by finishPurchaseTransaction, by the charge dialog's cancel, or by
        // the balance listener on its own failures.
        isPurchasing = true
        getBalanceInfo(LebiStorePurchaseBalanceListener(pid, listener, handler))
    }

    /**
     * Hands a Lebi order to the IAP server (request type 1) and answers the purchase. The order stays in
     * TransactionInfo until the server has finished it.
     */
    fun finishPurchaseTransaction(result: ResultAPI, pid: String, marketPid: String,
                                  info: LebiStoreHelper.LebiPurchaseInfo?, listener: InternalPurchaseListener) {
        // An order missing from the store's answer counts as a failure even when the result is a
        // success; the listener then gets the helper's result as it is.
        if (result.isFailure || info == null) {
            LoggerImpl.w("[HiveIAP] LebiStore purchase failed: $result")
            isPurchasing = false
            IAPV2Impl.onPurchaseFinish(result, null, listener)
            return
        }
        // This is null when no shop was read or the pid is not in it, and the answer then carries
        // no MarketProduct.
        val product = getProductInfo(pid)
        IAPV2Network.purchase(purchaseRequest(pid, marketPid, info, listener.additionalInfo, 1)) { serverResult, _, iapProduct, transactionId, isTransactionFinish ->
            isPurchasing = false
            // A server failure is passed on as it is; a success that is not finished becomes
            // NEED_RESTORE. In both cases the order is not removed from TransactionInfo, so
            // restore can hand it over again.
            if (!isTransactionFinish) {
                LoggerImpl.w("[HiveIAP] LebiStore REQUEST_PURCHASE not finished: $serverResult")
                IAPV2Impl.onPurchaseFinish(if (serverResult.isFailure) serverResult else ResultAPI(ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPNeedRestore, "[HiveIAP] LebiStore purchase not finished"), null, listener)
                return@purchase
            }
            // The order is removed only after the server reports the transaction finished; it is
            // matched by the Lebi market id, the market pid and the pid.
            IAPV2Impl.TransactionInfo.remove(IAP.IAPType.HIVE_LEBI.value, marketPid, pid)
            IAPV2Impl.onPurchaseFinish(serverResult, product?.let { marketProduct(it, info.originalJson) }, iapProduct, transactionId, listener)
        }
    }

    /**
     * requestType 1 is a new purchase and 2 is a restore. price and currency are null when the pid
     * is not in the last shop read.
     */
    private fun purchaseRequest(pid: String, marketPid: String, info: LebiStoreHelper.LebiPurchaseInfo,
                                additionalInfo: String?, requestType: Int): JSONObject {
        val product = getProductInfo(pid)
        return JSONObject().also {
            put(it, HiveKeys.KEY_receipt, JSONObject().also { json ->
                put(json, HiveKeys.KEY_purchase_data, info.originalJson)
                put(json, HiveKeys.KEY_signature, info.signature)
            })
            put(it, HiveKeys.KEY_pid, pid)
            put(it, HiveKeys.KEY_price, product?.price)
            put(it, HiveKeys.KEY_currency, product?.currency)
            put(it, HiveKeys.KEY_market_pid, marketPid)
            put(it, HiveKeys.KEY_market_purchase_status, 1)
            put(it, HiveKeys.KEY_request_type, requestType)
            put(it, HiveKeys.KEY_server_id, Configuration.serverId)
            // A missing additionalInfo is sent as JSON null.
            put(it, HiveKeys.KEY_additionalinfo, additionalInfo ?: JSONObject.NULL)
        }
    }

    /**
     * The shop product's price and texts are copied, and the receipt is the Lebi order JSON that
     * was handed to the server.
     */
    private fun marketProduct(product: IAP.IAPProduct, receipt: String): MarketProduct = MarketProduct().apply {
        marketPid = product.marketPid
        marketPrice = product.price
        marketCurrency = product.currency
        marketTitle = product.title
        marketDescription = product.description
        this.receipt = receipt
    }

    /** Hands the Lebi orders the IAP server has not finished to it again (request type 2). */
    override fun restore(listener: InternalRestoreListener) {
        LoggerImpl.i("[HiveIAP] LebiStore restore")
        if (isPurchasing || isRestoring) {
            IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                if (isPurchasing) ResultAPI.Code.IAPInProgressPurchasing else ResultAPI.Code.IAPInProgressRestoring,
                "[HiveIAP] LebiStore restore error: in progress"), null, listener)
            return
        }
        isRestoring = true
        // The pending list is taken on the calling thread, before the coroutine starts, and only
        // Lebi entries are kept.
        val pending = IAPV2Impl.TransactionInfo.get().filter { it.marketId == IAP.IAPType.HIVE_LEBI.value }
        // The work runs off the main thread because purchaseSync blocks until the server answers,
        // so entries are handed over one at a time, in order.
        CoroutineScope(Dispatchers.Default).launch {
            val marketProducts = ArrayList<MarketProduct>()
            val products = ArrayList<IAP.IAPProduct>()
            val transactionIds = ArrayList<String>()
            val additionalInfos = ArrayList<String>()
            // If nothing is pending, or every entry is skipped, restore answers this not-owned
            // result.
            var lastResult = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore not owned")
            for (transaction in pending) {
                // An entry missing its pid, market pid or receipt is skipped and stays stored; a
                // missing signature is sent as an empty string.
                val pid = transaction.gamePid ?: continue
                val marketPid = transaction.marketPid ?: continue
                val receipt = transaction.receipt ?: continue
                val info = LebiStoreHelper.LebiPurchaseInfo(receipt, transaction.signature ?: "")
                // An entry counts as restored only when it is finished and has both a product and
                // a non-blank transaction id. A finished answer is always a success, so once one
                // entry is restored, later failures no longer replace lastResult. For example,
                // with A failing, B restored and C failing, the answer is B's success with B
                // alone.
                IAPV2Network.purchaseSync(purchaseRequest(pid, marketPid, info, transaction.additionalInfo, 2)) { result, _, product, transactionId, isTransactionFinish ->
                    if (isTransactionFinish && product != null && !transactionId.isNullOrBlank()) {
                        IAPV2Impl.TransactionInfo.remove(transaction)
                        // Only entries whose pid is in the last shop read add a MarketProduct, so
                        // this list can be shorter than products.
                        getProductInfo(pid)?.let { marketProducts.add(marketProduct(it, receipt)) }
                        products.add(product)
                        transactionIds.add(transactionId)
                        additionalInfos.add(transaction.additionalInfo ?: "")
                        lastResult = result
                    } else if (lastResult.isFailure && result.isFailure) {
                        lastResult = result
                    }
                }
            }
            // The flag is cleared before the answer, so the listener can start a new purchase or
            // restore at once.
            isRestoring = false
            // When nothing was restored, only lastResult is passed on.
            if (products.isEmpty()) IAPV2Impl.onRestoreFinish(lastResult, null, listener)
            else IAPV2Impl.onRestoreFinish(lastResult, marketProducts, products, transactionIds, additionalInfos, listener)
        }
    }

    /**
     * The helper's result and balance are passed on unchanged; the balance is 0 on failure.
     */
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore balance")
        mHelper.balance { result, balance -> listener.onIAPBalance(result, balance) }
    }

    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        // The Lebi market has no selection page, so this call is answered at once on the caller's
        // thread.
        LoggerImpl.w("[HiveIAP] LebiStore showPayment not supported api")
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI,
            "[HiveIAP] LebiStore showPayment not supported api"), null)
    }

    /** Opens the charge page; once it is closed the listener gets the balance. */
    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] LebiStore showCharge")
        // The charge page is launched on HiveActivity.recentActivity, and LebiStoreChargeLifecycle
        // receives both the request body and the listener.
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), LebiStoreChargeLifecycle(chargeBody(), listener))
    }

    /** What the charge page is posted: the player. */
    internal fun chargeBody(): String = JSONObject().also {
        // The body carries only the signed-in player's vid and uid, the same pair the helper's
        // server calls add.
        put(it, HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        put(it, HiveKeys.KEY_uid, HiveLifecycle.account.uid)
    }.toString()

    /**
     * The charge dialog's answer during a purchase: charging opens the charge page, and once it is closed the
     * purchase starts again from the balance; cancelling ends the purchase.
     */
    class PurchaseChargeListener(private val activity: Activity, private val pid: String, private val marketPid: String,
                                 private val listener: InternalPurchaseListener, private val handler: Handler)
        : LebiStoreChargeDialog.ChargeListener {

        override fun onCharge() {
            LoggerImpl.i("[HiveIAP] LebiStore purchase charge: $marketPid")
            // isPurchasing stays set while the page is open. Once the page closes, the purchase
            // starts over from the balance with a new balance listener, which may open the charge
            // dialog again.
            IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, mHelper.chargeUrl, chargeBody()) {
                handler.post { getBalanceInfo(LebiStorePurchaseBalanceListener(pid, listener, handler)) }
            }.show()
        }

        override fun onCancel() {
            LoggerImpl.i("[HiveIAP] LebiStore purchase charge cancelled: $marketPid")
            // The host activity is finished and the flag cleared before the answer, so the next
            // purchase call is accepted.
            activity.finish()
            isPurchasing = false
            IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment,
                "[HiveIAP] LebiStore purchase cancelled at the charge"), null, listener)
        }
    }
}
