package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * The public entry point of in-app purchases (IAP V4). Each call writes a "called" log, hands the work to IAPV4Impl
 * and writes a "return" log; results arrive through the listeners, on the main thread.
 *
 * A game connects the markets first ([marketConnect]), then lists products, purchases, restores, and finishes each
 * purchase once it has granted the item ([transactionFinish]). Every call needs a signed-in player.
 */
object IAPV4 {
    /**
     * The simple name, "IAPV4", tags every call and return log of this object.
     */
    val TAG: String = IAPV4::class.java.simpleName

    /**
     * The markets connected by the last successful marketConnect, in the server's order.
     */
    val marketConnectedList: ArrayList<IAPV4Type>
        get() {
            // Each read of a property logs like a call, so reading it in a loop fills the log.
            LoggerImpl.apiCalledLog(TAG, "")
            val result = IAPV4Impl.getMarketConnectedList()
            LoggerImpl.apiReturnLog(TAG, "getMarketConnectedList : $result")
            return result
        }

    /**
     * The hashed account id the stores keep with each purchase of the signed-in player (null when none is signed in).
     */
    val accountUuid: String?
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            // Reads HiveLifecycle.account on each access, so the id follows whichever player is
            // signed in now.
            val result = IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)
            LoggerImpl.apiReturnLog(TAG, "getAccountUuid : $result")
            return result
        }

    /**
     * Asks the server which markets the game sells in and connects each one this build supports.
     *
     * @param listener gets the connected market types
     */
    fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV4Impl.marketConnect(listener)
        // Logged once IAPV4Impl returns; the connected markets come later through the listener.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Lists the consumable products of the connected market with their prices.
     */
    fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV4Impl.getProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Lists the subscription products of the connected market with their prices.
     */
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV4Impl.getSubscriptionProductInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Buys a product. A paid purchase comes back with a receipt the server has verified; it stays unfinished until
     * [transactionFinish].
     *
     * @param marketPid      the market's product id
     * @param additionalInfo the game's own data, handed back in the receipt
     */
    fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // additionalInfo goes into the called log as given.
        LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid, additionalInfo = $additionalInfo, listener = $listener")
        IAPV4Impl.purchase(marketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Buys a subscription that replaces the one bought as [oldMarketPid].
     */
    fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid, oldMarketPid = $oldMarketPid, additionalInfo = $additionalInfo, listener = $listener")
        IAPV4Impl.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Hands back the owned consumable purchases that were not finished yet.
     */
    fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV4Impl.restore(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Hands back the owned subscriptions.
     */
    fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV4Impl.restoreSubscription(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Finishes a purchase once the game has granted it: a consumable is consumed, a subscription acknowledged.
     */
    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid, listener = $listener")
        // Every purchase stays unfinished until this call, even after the game has granted the
        // item.
        IAPV4Impl.transactionFinish(marketPid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Finishes several purchases; the results come back in the order of [marketPidList].
     */
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.apiCalledLog(TAG, "marketPidList = $marketPidList, listener = $listener")
        IAPV4Impl.transactionMultiFinish(marketPidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The markets; [value] is the market id the server uses.
     */
    enum class IAPV4Type(val value: Int) {
        /**
         * Ids start at 2: no market here has id 1, so fromValue(1) is null.
         */
        GOOGLE_PLAYSTORE(2),
        ONESTORE(3),
        AMAZON_APPSTORE(4),
        SAMSUNG_GALAXYSTORE(5),
        HUAWEI_APPGALLERY(6),
        VIVO_APPSTORE(7),
        XIAOMI_APPSTORE(8),

        /** ONE store through its older SDK (API v4); its receipts are [ONESTORE] receipts. */
        ONESTORE_API4(9);

        /**
         * fromValue scans values(), which copies the array on each call; fromValue(9) is
         * ONESTORE_API4 and fromValue(10) is null.
         */
        companion object {
            /** The type of a server market id; null for a market this SDK does not know. */
            fun fromValue(value: Int): IAPV4Type? = values().firstOrNull { it.value == value }
        }
    }

    /**
     * A product as the game shows it: the market's id, price and texts.
     *
     * @property productType [CONSUMABLE] or [SUBSCRIPTION], as the server lists it
     */
    class IAPV4Product(
        val productType: String,
        val marketPid: String,
        val currency: String,
        val price: Double,
        val title: String,
        val description: String
    ) {
        /**
         * Keys match the field names, so a game reads a product back under the names it has here.
         */
        fun toJSON(): JSONObject = JSONObject()
            .put("productType", productType)
            .put("marketPid", marketPid)
            .put("currency", currency)
            .put("price", price)
            .put("title", title)
            .put("description", description)

        override fun toString(): String = "IAPV4Product ${toJSON()}"

        companion object {
            /**
             * The two strings productType holds, in lower case.
             */
            const val CONSUMABLE = "consumable"
            const val SUBSCRIPTION = "subscription"
        }
    }

    /**
     * A purchase's receipt: the market, the game's product and the market's data. Each market's receipt fills in
     * what the server verifies ([hiveiapReceipt]), the transaction id ([uniqueId]), its log data and [bypassInfo].
     *
     * @property version the receipt format of the market
     */
    abstract class IAPV4Receipt(val type: IAPV4Type, val product: IAPV4Product, val version: Int) {
        /** The player who bought it, as signed in when the receipt was made. */
        val account: HiveLifecycle.HiveAccount = HiveLifecycle.account

        /**
         * Unlike account, which is read from HiveLifecycle once as the receipt is built, this is
         * filled later through setAdditionalInfo and reads null until then.
         */
        private var additionalInfoValue: String? = null

        /** The game's data given with the purchase. */
        val additionalInfo: String?
            get() = additionalInfoValue

        /**
         * The only writer of additionalInfo; a later call replaces the earlier value, and null
         * clears it.
         */
        fun setAdditionalInfo(info: String?) {
            additionalInfoValue = info
        }

        abstract val hiveiapReceipt: String
        abstract val uniqueId: String
        abstract val purchaseLog: JSONObject
        /**
         * Filled through setBypassInfo. For example, a Google Play receipt of a product at 1.99
         * USD holds market_id 2, the receipt version, market_pid, price 1.99, currency "USD" and
         * vid. When the account has no vid, it is written as JSON null, since put with a plain
         * null would drop the key.
         */
        abstract val bypassInfo: String

        /**
         * The data that passes verification through to the game's server: market, receipt version, product and
         * player. Subclasses call it while they are built, so it reads only what this class holds.
         */
        fun setBypassInfo(): String = JSONObject()
            .put("market_id", type.value)
            .put("version", version)
            .put("market_pid", product.marketPid)
            .put("price", product.price)
            .put("currency", product.currency)
            .put("vid", account.vid ?: JSONObject.NULL)
            .toString()

        /**
         * A null additionalInfo goes in as an empty string, because JSONObject.put with null would
         * remove the key. The three receipt fields are read from the subclass, so this needs a
         * fully built receipt.
         */
        open fun toJSON(): JSONObject = JSONObject()
            .put("type", type.value)
            .put("version", version)
            .put("product", product.toJSON())
            .put("additionalInfo", additionalInfo ?: "")
            .put("hiveiapReceipt", hiveiapReceipt)
            .put("uniqueId", uniqueId)
            .put("bypassInfo", bypassInfo)

        /**
         * Prints only type, version, product and additionalInfo, leaving the market's receipt,
         * transaction id and bypass data out of the text.
         */
        override fun toString(): String = "IAPV4Receipt" +
                "\n    type: $type" +
                "\n    version: $version" +
                "\n    product: $product" +
                "\n    additionalInfo: $additionalInfo"
    }

    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPV4Type>?)
    }

    interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, productInfoList: ArrayList<IAPV4Product>?)
    }

    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?)
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, receiptList: ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    interface IAPV4TransactionMultiFinishListener {
        /**
         * resultList pairs with marketPidList by index, both in the order the game gave.
         */
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }
}
