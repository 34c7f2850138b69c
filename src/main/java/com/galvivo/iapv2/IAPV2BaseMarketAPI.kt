package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.MarketProduct
import unnamed.IAPV2Impl

/**
 * The base of every IAP V2 market (one object per market) and of IAPV2Impl, which hands each call on to the
 * selected market. IAPV2Impl sets [market] from the server's market list before [initialize].
 *
 * A market's shop is the server's shop for this market ([internalShopInfo]); the products read there are kept, by
 * game pid and by market pid, for [getProductInfo] and [getProductInfoByMarketPid].
 */
abstract class IAPV2BaseMarketAPI() {

    /** This market as the server describes it; set by IAPV2Impl. */
    lateinit var market: IAPV2Impl.IAPV2Market

    /** True once the market is ready. */
    var isInitialized: Boolean = false

    /** The products of the last shop read, by game pid. */
    private val products = LinkedHashMap<String, IAP.IAPProduct>()

    abstract fun initialize(listener: IAP.IAPMarketInfoListener)

    abstract fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener)

    abstract fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener)

    abstract fun restore(listener: IAPV2Impl.InternalRestoreListener)

    abstract fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener)

    abstract fun showMarketSelection(listener: IAP.IAPMarketInfoListener)

    abstract fun showCharge(listener: IAP.IAPBalanceInfoListener)

    /** The shop product with the game pid [pid], once a shop was read. */
    fun getProductInfo(pid: String): IAP.IAPProduct? = synchronized(products) { products[pid] }

    /** The shop product sold as [marketPid] in this market, once a shop was read. */
    fun getProductInfoByMarketPid(marketPid: String?): IAP.IAPProduct? =
        synchronized(products) { products.values.firstOrNull { it.marketPid == marketPid } }

    /**
     * Reads the server's shop of [locationCode] for this market. Where the market has described its products
     * ([marketProducts] not empty), only those the market sells are kept; the listener gets the shop on the main
     * thread, with a balance of 0 (a market with a balance adds its own).
     */
    fun internalShopInfo(marketName: String, marketProducts: MutableList<MarketProduct>, locationCode: String,
                         listener: IAP.IAPShopInfoListener) {
        // An empty set means the market described no products, and then every server product is
        // kept.
        val known = marketProducts.map { it.marketPid }.toSet()
        // The network callback may come on any thread, so every answer is posted to the main
        // thread.
        val handler = Handler(Looper.getMainLooper())
        IAPV2Network.shop(market.iapType.value, locationCode) { result, serverProducts ->
            if (serverProducts == null) {
                LoggerImpl.w("[HiveIAP] $marketName shop failed: $result")
                // On a failed read the kept products stay as they were, and the listener gets no
                // shop with a balance of 0.
                handler.post { listener.onIAPShopInfo(result, null, 0) }
                return@shop
            }
            // Example: with known = {a, b} and server products a, c, only a is kept; with known
            // empty, both a and c are kept.
            val sold = serverProducts.filter { known.isEmpty() || it.marketPid in known }
            // A sold product missing from the server's market pid list is only logged; it is still
            // kept and sold.
            sold.filter { it.marketPid !in market.marketPidList }.forEach {
                LoggerImpl.w("[HiveIAP] $marketName shop product not in the market pid list: ${it.marketPid}")
            }
            // The whole map is replaced, so products from an earlier location code do not survive.
            // It is keyed by game pid, so a later product with the same game pid wins.
            synchronized(products) {
                products.clear()
                sold.forEach { products[it.gamePid] = it }
            }
            LoggerImpl.i("[HiveIAP] $marketName shop $locationCode: ${sold.size} of ${serverProducts.size}")
            // The shop gets its own copy of the list.
            handler.post { listener.onIAPShopInfo(result, IAP.IAPShop(locationCode, ArrayList(sold)), 0) }
        }
    }

    /**
     * The lifecycle hooks only log here; a market that needs them overrides them.
     */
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
