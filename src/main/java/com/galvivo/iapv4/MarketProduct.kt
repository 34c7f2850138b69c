package com.galvivo.iapv4

import org.json.JSONObject

/**
 * A product as a market describes it: its id, price, currency and texts. Each market's product class fills these in;
 * BaseMarketAPI merges them with the server's product list.
 */
open class MarketProduct() {
    var marketPid: String = ""
    var marketCurrency: String = ""
    var marketPrice: Double = 0.0
    var marketTitle: String = ""
    var marketDescription: String = ""

    /** The market's purchase data once the product was bought (v2 keeps it for the revenue log). */
    var receipt: String? = null

    /**
     * Only the fields every market has; subclasses put their own keys on top of these. The receipt
     * is never written.
     */
    open fun toJSONObject(): JSONObject = JSONObject()
        .put("marketPid", marketPid)
        .put("marketCurrency", marketCurrency)
        .put("marketPrice", marketPrice)
        .put("marketTitle", marketTitle)
        .put("marketDescription", marketDescription)

    /**
     * Built from toJSONObject, so a subclass that overrides that also changes this text.
     */
    override fun toString(): String = "MarketProduct ${toJSONObject()}"
}
