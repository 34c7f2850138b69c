package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject
import unnamed.IAPV2Impl

/**
 * The public entry point of the older in-app purchases (IAP V2). Each call writes a "called" log, hands the work to
 * IAPV2Impl and writes a "return" log; results arrive through the listeners.
 *
 * A game initializes first ([initialize]: the server's markets, or the market-selection page when it sells in
 * several), reads a shop ([getShopInfo]) and then purchases its products by game pid. The Lebi market also keeps a
 * balance ([getBalanceInfo]) that the player tops up on its charge page ([showCharge]). Every call needs AuthV4 set
 * up and a signed-in player.
 */
object IAP {
    /**
     * The simple name, "IAP", tags every call and return log of this object.
     */
    val TAG: String = IAP::class.java.simpleName

    /** The market chosen by initialize or the market-selection page; null while none is. */
    val selectedMarket: IAPType?
        get() {
            // Each read of the property writes a called and a return log, as a call does.
            LoggerImpl.apiCalledLog(TAG, "")
            // Read afresh on each access, so it follows a later initialize or a choice on the
            // selection page.
            val result = IAPV2Impl.IAPV2Market.marketIdToIAPType(IAPV2Impl.selectedMarket)
            LoggerImpl.apiReturnLog(TAG, "getSelectedMarket : $result")
            return result
        }

    /** Asks the server for the game's markets and initializes each one this build supports. */
    fun initialize(listener: IAPMarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV2Impl.initialize(listener)
        // Written as soon as IAPV2Impl returns; the result itself comes later through the
        // listener.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /** Lets the player choose the market on the server's selection page (answered at once if one is chosen). */
    fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV2Impl.showMarketSelection(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Reads the shop of [locationCode] in the selected market: its products (and, for Lebi, the balance).
     */
    fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "locationCode = $locationCode, listener = $listener")
        IAPV2Impl.getShopInfo(locationCode, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Buys the shop product [pid] (a game pid from [getShopInfo]).
     *
     * @param additionalInfo the game's own data, handed back in the receipt
     */
    fun purchase(pid: String, additionalInfo: String?, listener: IAPPurchaseReceiptListener) {
        // additionalInfo is written to the called log as given.
        LoggerImpl.apiCalledLog(TAG, "pid = $pid, additionalInfo = $additionalInfo, listener = $listener")
        IAPV2Impl.purchase(pid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /** Hands back purchases the market holds that the server has not given the game yet. */
    fun restoreReceipt(listener: IAPRestoreReceiptListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV2Impl.restoreReceipt(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /** The player's balance in the selected market (Lebi only). */
    fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV2Impl.getBalanceInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /** Opens the market's charge page and answers the balance once it is closed (Lebi only). */
    fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        IAPV2Impl.showCharge(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /** The markets; [value] is the market id the server uses. */
    enum class IAPType(val value: Int) {
        /**
         * The ids are read against this enum only: 3 is Lebi here but ONE store in IAPV4Type,
         * while Google Play is 2 in both.
         */
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3)
    }

    /**
     * A product of a shop: the game's pid, the market's pid and the price the server sells it at.
     */
    class IAPProduct(
        val gamePid: String,
        val marketPid: String,
        val price: Double,
        val currency: String,
        val title: String,
        val description: String
    ) {
        /**
         * Keys in camel case for the game; fromServer reads the server's snake-case keys instead.
         */
        fun toJSON(): JSONObject = JSONObject()
            .put("gamePid", gamePid)
            .put("marketPid", marketPid)
            .put("price", price)
            .put("currency", currency)
            .put("title", title)
            .put("description", description)

        override fun toString(): String = "IAPProduct ${toJSON()}"

        /**
         * pid and market_pid are required, since getString throws JSONException when either is
         * missing. A missing price reads as 0.0, and a missing currency, title or description
         * reads as an empty string.
         */
        companion object {
            /** A product as the server lists it: pid, market_pid, price, currency, title, description. */
            fun fromServer(json: JSONObject): IAPProduct = IAPProduct(
                json.getString("pid"), json.getString("market_pid"), json.optDouble("price", 0.0),
                json.optString("currency"), json.optString("title"), json.optString("description"))
        }
    }

    /** A shop: its location code and products. */
    class IAPShop(val locationCode: String, val productList: ArrayList<IAPProduct>) {
        /**
         * Each product goes through its own toJSON, so the shop's JSON nests the same product
         * keys.
         */
        fun toJSON(): JSONObject = JSONObject()
            .put("locationCode", locationCode)
            .put("productList", JSONArray(productList.map { it.toJSON() }))

        override fun toString(): String = "IAPShop ${toJSON()}"
    }

    /** A purchase the server has given the game: the product, the server's transaction id and the game's data. */
    class IAPReceipt(val product: IAPProduct?, val iapTransactionId: String?, val additionalInfo: String?) {
        /**
         * The product prints through its own toString, which holds its JSON; a null product prints
         * as null.
         */
        override fun toString(): String = "IAPReceipt { product: $product, iapTransactionId: $iapTransactionId, additionalInfo: $additionalInfo }"
    }

    interface IAPMarketInfoListener {
        fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>?)
    }

    interface IAPShopInfoListener {
        fun onIAPShopInfo(result: ResultAPI, iapShop: IAPShop?, balance: Int)
    }

    interface IAPPurchaseReceiptListener {
        fun onIAPPurchaseReceipt(result: ResultAPI, receipt: IAPReceipt)
    }

    interface IAPRestoreReceiptListener {
        fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAPReceipt>)
    }

    interface IAPBalanceInfoListener {
        fun onIAPBalance(result: ResultAPI, balance: Int)
    }
}
