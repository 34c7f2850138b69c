/*
 * Connects the game to the stores the server lists and sends every purchase call to the first
 * store that connected, with the server checking the result between the store and the game.
 * marketConnect fetches the list, fills markets, and publishes connectedTypes only after every
 * listed market has answered. Each public call checks sign-in and a connected market, then hands
 * its listener to that market, which reports back through the matching on…Finish method. Those
 * methods do server work on a background coroutine and post the game's listener through the
 * main-thread handler. Verified purchases stay in TransactionInfo until a successful finish
 * removes them, and markets and connectedTypes are guarded by this object's lock.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.iapv4.amazon.Amazon
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.iapv4.vivo.VivoStore
import com.galvivo.iapv4.xiaomi.XiaomiStore
import com.galvivo.iapv4.onestore.OneStore
import com.galvivo.iapv4.onestoreapi4.OneStoreApi4
import com.galvivo.iapv4.samsung.GalaxyStore
import com.galvivo.iapv4.huawei.Huawei
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.StringUtil
import java.io.Serializable
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The work behind IAPV4: the market list from the server, one market object per store type, the calls on the
 * connected market, the server's verification of every purchase and restore, the record of unfinished purchases
 * ([TransactionInfo]) and the activity's lifecycle handed on to the markets. Listeners are called on the main thread.
 */
object IAPV4Impl {
    /**
     * Bound to the main looper and created on first use, so anything passed to post runs on the
     * main thread even when the caller is a Dispatchers.Default coroutine.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** The markets of the last marketConnect, by type, in the server's order. */
    private val markets = LinkedHashMap<IAPV4Type, BaseMarketAPI>()

    /** The markets that connected; the first one serves the calls. */
    private val connectedTypes = ArrayList<IAPV4Type>()

    /** The additionalInfo of each purchase in progress, by its listener: not every market carries it to its receipt. */
    private val additionalInfos = IdentityHashMap<IAPV4PurchaseListener, String?>()

    /**
     * Returns a copy, so the caller can neither change connectedTypes nor see it change during a
     * later marketConnect or onDestroy.
     */
    @Synchronized
    fun getMarketConnectedList(): ArrayList<IAPV4Type> = ArrayList(connectedTypes)

    /** The market object of a store type; null for a store this build has no market for. */
    private fun marketOf(type: IAPV4Type): BaseMarketAPI? = when (type) {
        IAPV4Type.GOOGLE_PLAYSTORE -> PlayStore
        IAPV4Type.VIVO_APPSTORE -> VivoStore
        IAPV4Type.XIAOMI_APPSTORE -> XiaomiStore
        IAPV4Type.ONESTORE -> OneStore
        IAPV4Type.ONESTORE_API4 -> OneStoreApi4
        IAPV4Type.SAMSUNG_GALAXYSTORE -> GalaxyStore
        IAPV4Type.AMAZON_APPSTORE -> Amazon
        IAPV4Type.HUAWEI_APPGALLERY -> Huawei
        else -> null
    }

    /**
     * Null before the first marketConnect has finished, while a new one is running (both lists are
     * cleared at its start), after onDestroy, and when no market connected.
     */
    @Synchronized
    private fun selectedMarket(): BaseMarketAPI? = connectedTypes.firstOrNull()?.let { markets[it] }

    /**
     * A copy, so the lifecycle methods call into the markets outside the lock and a concurrent
     * clear cannot disturb the loop.
     */
    @Synchronized
    private fun marketsSnapshot(): List<BaseMarketAPI> = markets.values.toList()

    /** The player must be signed in; a call that passes gets null. */
    private fun checkSignIn(api: String): ResultAPI? {
        // Signed in means a vid that is neither null nor blank; uid alone does not pass.
        if (!HiveLifecycle.account.vid.isNullOrBlank()) return null
        LoggerImpl.w("[HiveIAP] $api need sign-in")
        return ResultAPI(ResultAPI.Code.IAPV4NeedSignIn, "[HiveIAP] $api need sign-in")
    }

    /** Signed in and a market connected: the market, or the failure. */
    private fun checkMarket(api: String): Pair<ResultAPI?, BaseMarketAPI?> {
        // The sign-in check comes first, so a signed-out player gets IAPV4NeedSignIn even when no
        // market is connected; a null market always comes with a non-null failure, which the
        // callers' `failure!!` relies on.
        checkSignIn(api)?.let { return it to null }
        val market = selectedMarket()
        if (market == null) {
            LoggerImpl.w("[HiveIAP] $api need marketConnect")
            return ResultAPI(ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] $api need marketConnect") to null
        }
        return null to market
    }

    private fun post(block: () -> Unit) {
        handler.post(block)
    }

    /**
     * Fails on the main thread without any network call when not signed in; otherwise the work
     * below runs on a background coroutine.
     */
    fun marketConnect(listener: IAPV4MarketInfoListener) {
        checkSignIn("marketConnect")?.let { result ->
            post { listener.onIAPV4MarketInfo(result, null) }
            return
        }
        CoroutineScope(Dispatchers.Default).launch {
            val (result, marketList) = IAPV4Network.market()
            // A server failure is passed through as it is; a successful reply with no readable
            // market gets IAPV4FailMarketConnect, and IAPV4Network.market leaves out entries whose
            // market_id is not an IAPV4Type, so a list of only unknown ids ends here too.
            if (marketList == null || marketList.isEmpty()) {
                val failure = if (result.isFailure) result
                else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] marketConnect: no market for this game")
                post { listener.onIAPV4MarketInfo(failure, null) }
                return@launch
            }
            // The previous connection's markets are dropped before the new ones connect, so calls
            // made meanwhile get IAPV4NeedMarketConnect.
            synchronized(this@IAPV4Impl) {
                markets.clear()
                connectedTypes.clear()
            }
            // Every market answers once, supported or not; the game hears once all have answered.
            val innerListener = object : IAPV4MarketInfoListener {
                // Touched only under this listener's own lock, since markets may answer from
                // different threads; each answer counts once.
                private var answers = 0
                private val ready = ArrayList<IAPV4Type>()

                override fun onIAPV4MarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPV4Type>?) {
                    // Example: three listed markets where one fails and two succeed; the third
                    // answer, whichever it is, brings answers to 3 and publishes the two ready
                    // types with a fresh ResultAPI(). If none succeeds, the game gets the result
                    // of the last answer to arrive.
                    val finalResult = synchronized(this) {
                        answers++
                        if (result.isSuccess && iapTypeList != null) ready.addAll(iapTypeList)
                        // Inside the inline synchronized block this returns from onIAPV4MarketInfo
                        // itself, so earlier answers only record and the game's listener runs
                        // once.
                        if (answers < marketList.size) return
                        // The markets answer in any order; the connected list keeps the server's.
                        ready.sortBy { type -> marketList.indexOfFirst { it.iapType == type } }
                        if (ready.isNotEmpty()) ResultAPI() else result
                    }
                    // Replaces rather than appends, so selectedMarket now returns the market of
                    // the first ready type in the server's order.
                    synchronized(this@IAPV4Impl) {
                        connectedTypes.clear()
                        connectedTypes.addAll(ready)
                    }
                    LoggerImpl.i("[HiveIAP] marketConnect: $finalResult $ready")
                    val types = ArrayList(ready)
                    post { listener.onIAPV4MarketInfo(finalResult, types) }
                }
            }
            for (item in marketList) {
                // Touching a store object for the first time runs its initializer; if that throws,
                // the entry is treated like an unsupported store instead of ending the coroutine.
                val market = try {
                    marketOf(item.iapType)
                } catch (e: Throwable) {
                    LoggerImpl.e("[HiveIAP] marketConnect ${item.iapType} cannot start: $e")
                    null
                }
                if (market == null) {
                    // Answers for the missing market so the count still reaches marketList.size;
                    // its type joins ready only if this result counts as a success.
                    innerListener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket,
                        "[HiveIAP] marketConnect not supported market: ${item.iapType}"), arrayListOf(item.iapType))
                    continue
                }
                // The market gets its server entry (type and pid lists) before it is asked to
                // connect.
                market.market = item
                // Registered before it connects, so lifecycle calls already reach it while it is
                // connecting.
                synchronized(this@IAPV4Impl) { markets[item.iapType] = market }
                market.marketConnect(innerListener)
            }
        }
    }

    fun getProductInfo(listener: IAPV4ProductInfoListener) {
        val (failure, market) = checkMarket("getProductInfo")
        // `return` of a Unit call: the failure goes to the game on the main thread and the market
        // is not called.
        if (market == null) return onProductInfoFinish(failure!!, null, listener)
        market.getProductInfo(listener)
    }

    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        val (failure, market) = checkMarket("getSubscriptionProductInfo")
        if (market == null) return onProductInfoFinish(failure!!, null, listener)
        market.getSubscriptionProductInfo(listener)
    }

    /**
     * Checks in order sign-in, connected market, non-blank marketPid; a failure reaches the
     * listener through onPurchaseFinish and yields null, so the market is never called.
     */
    private fun checkPurchase(api: String, marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener): BaseMarketAPI? {
        val (failure, market) = checkMarket(api)
        if (market == null) {
            onPurchaseFinish(failure!!, null, listener)
            return null
        }
        if (marketPid.isBlank()) {
            LoggerImpl.w("[HiveIAP] $api need marketPid")
            onPurchaseFinish(ResultAPI(ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] $api need marketPid"), null, listener)
            return null
        }
        // Stored only once all checks pass. Keys are compared by identity, one entry per listener
        // object: starting a second purchase with the same listener object replaces the first
        // one's info.
        synchronized(additionalInfos) { additionalInfos[listener] = additionalInfo }
        return market
    }

    fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        checkPurchase("purchase", marketPid, additionalInfo, listener)?.purchase(marketPid, additionalInfo, listener)
    }

    fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        checkPurchase("purchaseSubscriptionUpdate", marketPid, additionalInfo, listener)
            ?.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
    }

    fun restore(listener: IAPV4RestoreListener) {
        val (failure, market) = checkMarket("restore")
        if (market == null) return onRestoreFinish(failure!!, null, listener)
        market.restore(listener)
    }

    fun restoreSubscription(listener: IAPV4RestoreListener) {
        val (failure, market) = checkMarket("restoreSubscription")
        if (market == null) return onRestoreFinish(failure!!, null, listener)
        market.restoreSubscription(listener)
    }

    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        val (failure, market) = checkMarket("transactionFinish")
        // The failure reaches the game on the main thread with the same marketPid.
        if (market == null) return post { listener.onIAPV4TransactionFinish(failure!!, marketPid) }
        market.transactionFinish(marketPid, listener)
    }

    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        val (failure, market) = checkMarket("transactionMultiFinish")
        if (market == null) {
            // One copy of the same failure per pid, in the list's order: three pids give three
            // identical results.
            val results = ArrayList(marketPidList.map { failure!! })
            return post { listener.onIAPV4TransactionMultiFinish(results, marketPidList) }
        }
        market.transactionMultiFinish(marketPidList, listener)
    }

    /** A market's product list reaches the game. */
    fun onProductInfoFinish(result: ResultAPI, productInfoList: ArrayList<IAPV4Product>?, listener: IAPV4ProductInfoListener) {
        post { listener.onIAPV4ProductInfo(result, productInfoList) }
    }

    /**
     * A market's purchase ends. A paid one is verified by the server before the game hears of it, and recorded in
     * [TransactionInfo] until it is finished; a receipt the server refuses does not reach the game.
     */
    fun onPurchaseFinish(result: ResultAPI, receipt: IAPV4Receipt?, listener: IAPV4PurchaseListener) {
        // Removed first, whatever the outcome, so no entry outlives its purchase; a listener that
        // never stored one gets null.
        val additionalInfo = synchronized(additionalInfos) { additionalInfos.remove(listener) }
        LoggerImpl.i("[HiveIAP] onPurchaseFinish: $result")
        if (result.isFailure || receipt == null) {
            post { listener.onIAPV4Purchase(result, receipt) }
            return
        }
        // The receipt's own additionalInfo wins; the stored one only fills an empty value.
        if (receipt.additionalInfo.isNullOrEmpty() && additionalInfo != null) receipt.setAdditionalInfo(additionalInfo)
        CoroutineScope(Dispatchers.Default).launch {
            // On a failed verify the game gets the server's result and no receipt, and nothing is
            // recorded.
            val verify = IAPV4Network.purchase(receipt, IAPV4Network.REQUEST_TYPE_PURCHASE)
            if (verify.isFailure) {
                LoggerImpl.w("[HiveIAP] onPurchaseFinish verify failed: $verify")
                post { listener.onIAPV4Purchase(verify, null) }
                return@launch
            }
            val marketId = receipt.type.value
            val marketPid = receipt.product.marketPid
            // Transaction equality is market plus pid, so a second purchase of the same pid before
            // it is finished keeps the first record with its receipt and additionalInfo.
            if (!TransactionInfo.isContains(marketId, marketPid)) {
                TransactionInfo.add(TransactionInfo.Transaction(marketId, marketPid).apply {
                    // The server id at verification time, kept with the record.
                    serverId = com.prilerex.hivecore.Configuration.serverId
                    this.additionalInfo = receipt.additionalInfo
                    purchaseVid = receipt.account.vid
                    this.receipt = receipt.hiveiapReceipt
                })
            }
            // The game gets the market's result, not the verify result, together with the receipt.
            post { listener.onIAPV4Purchase(result, receipt) }
        }
    }

    /**
     * A market's restore ends. Each receipt is verified by the server; the game gets those it accepts, with the
     * additionalInfo kept for the purchase.
     */
    fun onRestoreFinish(result: ResultAPI, receipts: ArrayList<out IAPV4Receipt>?, listener: IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] onRestoreFinish: $result ${receipts?.size}")
        if (result.isFailure || receipts.isNullOrEmpty()) {
            post { listener.onIAPV4Restore(result, null) }
            return
        }
        CoroutineScope(Dispatchers.Default).launch {
            val verified = ArrayList<IAPV4Receipt>()
            var failure: ResultAPI? = null
            for (receipt in receipts) {
                // A restored receipt without additionalInfo takes the one recorded when it was
                // bought, so the server sees the same value for the restore.
                if (receipt.additionalInfo.isNullOrEmpty()) {
                    TransactionInfo.get(receipt.type.value, receipt.product.marketPid)?.additionalInfo?.let { receipt.setAdditionalInfo(it) }
                }
                // Receipts are verified one after another; a failure does not stop the rest.
                val verify = IAPV4Network.purchase(receipt, IAPV4Network.REQUEST_TYPE_RESTORE)
                if (verify.isSuccess) verified.add(receipt) else failure = verify
            }
            // Example: three receipts with one accepted give the market's result and a one-item
            // list; none accepted gives the last failing verify result and null.
            val finalResult = if (verified.isEmpty()) failure ?: result else result
            post { listener.onIAPV4Restore(finalResult, if (verified.isEmpty()) null else verified) }
        }
    }

    /** After a finish in the market: the record is dropped and the server told. */
    private suspend fun afterFinish(result: ResultAPI, marketPid: String, receipt: IAPV4Receipt?) {
        if (result.isFailure) return
        // Without a receipt the record is looked up under the first connected market; with
        // neither, nothing is removed and the server is not told.
        val marketId = receipt?.type?.value ?: synchronized(this) { connectedTypes.firstOrNull()?.value } ?: return
        TransactionInfo.get(marketId, marketPid)?.let { TransactionInfo.remove(it) }
        if (receipt != null) {
            // Only a finish that came with a receipt is reported; a failed notice is logged and
            // does not change the result the game gets.
            val notice = IAPV4Network.postPurchase(receipt)
            if (notice.isFailure) LoggerImpl.w("[HiveIAP] transactionFinish server notice failed: $notice")
        }
    }

    fun onTransactionFinish(result: ResultAPI, marketPid: String, receipt: IAPV4Receipt?, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.i("[HiveIAP] onTransactionFinish $marketPid: $result")
        // A per-pid part of a multi finish goes straight to its callback: no record removal and no
        // main-thread post here, since onTransactionMultiFinish does both for the whole list.
        if (listener is MultiFinishPart) {
            listener.finish(result, receipt)
            return
        }
        CoroutineScope(Dispatchers.Default).launch {
            afterFinish(result, marketPid, receipt)
            post { listener.onIAPV4TransactionFinish(result, marketPid) }
        }
    }

    fun onTransactionMultiFinish(results: ArrayList<ResultAPI>, marketPidList: ArrayList<String>, receipts: ArrayList<IAPV4Receipt?>,
                                 listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.i("[HiveIAP] onTransactionMultiFinish $marketPidList: $results")
        CoroutineScope(Dispatchers.Default).launch {
            // Runs one pid after another; a missing receipt at index i gives null, so that pid's
            // record is dropped under the connected market and the server is not told. The game
            // hears once all are done.
            marketPidList.forEachIndexed { i, pid -> afterFinish(results[i], pid, receipts.getOrNull(i)) }
            post { listener.onIAPV4TransactionMultiFinish(results, marketPidList) }
        }
    }

    /** One pid of BaseMarketAPI.transactionMultiFinish: its market's answer goes to [finish], not to the game. */
    class MultiFinishPart(val finish: (ResultAPI, IAPV4Receipt?) -> Unit) : IAPV4TransactionFinishListener {
        /**
         * This path passes no receipt, only the market's result.
         */
        override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = finish(result, null)
    }

    fun getObfuscatedAccountId(account: HiveLifecycle.HiveAccount): String? {
        val id = account.vid ?: account.uid
        // SHA-256 of the id's UTF-8 bytes, in hex: vid when present, otherwise uid; null when neither is.
        return if (id == null) null else Crypto.sha256(id.toByteArray(Charsets.UTF_8))?.let { StringUtil.toHexString(it) }
    }

    fun onResume(activity: Activity) {
        marketsSnapshot().forEach { it.onResume(activity) }
    }

    fun onPause(activity: Activity) {
        marketsSnapshot().forEach { it.onPause(activity) }
    }

    /**
     * The game's activity ends: the markets close and a new marketConnect is needed. The end of another activity
     * (one of the SDK's own screens above the game) leaves them as they are.
     */
    fun onDestroy(activity: Activity) {
        // recentActivity throwing IllegalStateException counts as no recent activity, so the
        // markets are closed.
        val recent = try {
            HiveActivity.recentActivity
        } catch (e: IllegalStateException) {
            null
        }
        // Identity comparison: only the recent activity itself, or having none, closes the
        // markets.
        if (recent != null && recent !== activity) return
        marketsSnapshot().forEach { it.onDestroy(activity) }
        // After this, selectedMarket is null and every call fails until marketConnect runs again.
        synchronized(this) {
            markets.clear()
            connectedTypes.clear()
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        marketsSnapshot().forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    /** A market as the server lists it: its type and the pids it sells, consumables and subscriptions. */
    class IAPV4Market @Throws(JSONException::class) constructor(val originalJson: String) {
        val iapType: IAPV4Type
        val marketPidList: ArrayList<String>
        val marketSubscriptionPidList: ArrayList<String>

        init {
            val json = JSONObject(originalJson)
            // A missing or non-integer market_id throws JSONException, as does an unknown one
            // below; IAPV4Network.market catches this and skips the entry.
            val marketId = json.getInt("market_id")
            iapType = IAPV4Type.fromValue(marketId) ?: throw JSONException("market_id is not IAPV4Type: $marketId")
            // An absent array gives an empty list, not an error.
            marketPidList = toList(json.optJSONArray("market_pid_list"))
            marketSubscriptionPidList = toList(json.optJSONArray("market_subscription_pid_list"))
        }

        private fun toList(array: JSONArray?): ArrayList<String> =
            ArrayList<String>().apply { if (array != null) for (i in 0 until array.length()) add(array.getString(i)) }

        override fun toString(): String = "IAPV4Market $originalJson"
    }

    /**
     * The purchases not finished yet, kept in the SDK's property store so they outlive a restart: one entry per
     * market and market pid, with what the purchase was made with.
     */
    object TransactionInfo : DataModel() {
        private const val KEY = "iapv4.purchase_transaction_info"
        private var transactions: ArrayList<Transaction>? = null

        /**
         * Loaded from the property store once, on first use; later calls work on the cached list.
         */
        @Synchronized
        private fun list(): ArrayList<Transaction> = transactions ?: load().also { transactions = it }

        @Synchronized
        fun get(): List<Transaction> = ArrayList(list())

        @Synchronized
        fun get(marketId: Int, marketPid: String): Transaction? = list().firstOrNull { it.marketId == marketId && it.marketPid == marketPid }

        @Synchronized
        fun isContains(marketId: Int, marketPid: String): Boolean = get(marketId, marketPid) != null

        @Synchronized
        fun add(transaction: Transaction) {
            list().add(transaction)
            save()
        }

        @Synchronized
        fun remove(transaction: Transaction) {
            // Matches by market and pid only; nothing is written when no entry matched.
            if (list().remove(transaction)) save()
        }

        private fun save() {
            // Every add or remove writes the whole list, serialized from a copy, under the one
            // key.
            Property.INSTANCE.setValue(KEY, Android.serialize(ArrayList(list())))
            Property.INSTANCE.writeProperties()
        }

        @Suppress("UNCHECKED_CAST")
        private fun load(): ArrayList<Transaction> = try {
            // A missing, blank, unreadable or wrongly typed value gives an empty list; a thrown
            // exception is logged and treated the same way.
            Property.INSTANCE.getValue(KEY)?.takeIf { it.isNotBlank() }?.let { Android.deserialize(it) as? ArrayList<Transaction> } ?: ArrayList()
        } catch (e: Exception) {
            LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
            ArrayList()
        }

        /** One unfinished purchase; two entries are the same purchase when market and market pid match. */
        class Transaction(var marketId: Int, var marketPid: String) : DataModel(), Serializable {
            var serverId: String? = null
            var additionalInfo: String? = null
            var purchaseVid: String? = null
            var receipt: String? = null

            /**
             * serverId, additionalInfo, purchaseVid and receipt are ignored, so any record with
             * the same market and pid matches.
             */
            override fun equals(other: Any?): Boolean = other is Transaction && other.marketId == marketId && other.marketPid == marketPid

            /**
             * Uses the same two fields as equals; example: marketId 1, pid "a" gives 1 * 31 + 97 =
             * 128.
             */
            override fun hashCode(): Int = marketId * 31 + marketPid.hashCode()

            override fun toString(): String =
                "Transaction { marketId: $marketId, marketPid: $marketPid, serverId: $serverId, additionalInfo: $additionalInfo, purchaseVid: $purchaseVid }"

            companion object {
                /**
                 * The class version Java serialization checks when the stored list is read back.
                 */
                private const val serialVersionUID = 1L
            }
        }
    }
}
