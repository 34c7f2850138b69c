package com.galvivo.iapv4

import org.json.JSONObject

/**
 * A product as a market describes it: its id, price, currency and texts. Each market's product class fills these in;
 * BaseMarketAPI merges them with the server's product list. Markets written against a Java base call the setters as
 * functions (setMarketPid(..)), others assign the properties: both forms are offered.
 */
open class MarketProduct() {
    @set:JvmName("assignMarketPid")
    var marketPid: String = ""

    @set:JvmName("assignMarketCurrency")
    var marketCurrency: String = ""

    @set:JvmName("assignMarketPrice")
    var marketPrice: Double = 0.0

    @set:JvmName("assignMarketTitle")
    var marketTitle: String = ""

    @set:JvmName("assignMarketDescription")
    var marketDescription: String = ""

    /** The market's purchase data once the product was bought (v2 keeps it for the revenue log). */
    var receipt: String? = null

    fun setMarketPid(marketPid: String) {
        this.marketPid = marketPid
    }

    fun setMarketCurrency(marketCurrency: String) {
        this.marketCurrency = marketCurrency
    }

    fun setMarketPrice(marketPrice: Double) {
        this.marketPrice = marketPrice
    }

    fun setMarketTitle(marketTitle: String) {
        this.marketTitle = marketTitle
    }

    fun setMarketDescription(marketDescription: String) {
        this.marketDescription = marketDescription
    }

    open fun toJSONObject(): JSONObject = JSONObject()
        .put("marketPid", marketPid)
        .put("marketCurrency", marketCurrency)
        .put("marketPrice", marketPrice)
        .put("marketTitle", marketTitle)
        .put("marketDescription", marketDescription)

    override fun toString(): String = "MarketProduct ${toJSONObject()}"
}
