/*
 * Holds one Play Store product's listing data as plain fields. The fields are copied either from a
 * SkuDetails object or, when only an id is known, filled with empty strings and zeros. Each
 * constructor also fills the inherited market fields (id, currency, price, title, description), so
 * code working through MarketProduct sees the same values. The setters are internal, so code
 * outside this module can read the fields but not change them. toJSONObject and toString write out
 * the same ten fields for transport and logging.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.SkuDetails
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class PlayStoreProduct : MarketProduct {

    /**
     * Null only when the product was built from an id alone; otherwise it is the SkuDetails the
     * fields were copied from.
     */
    var skuDetails: SkuDetails?
        internal set
    var productId: String
        internal set
    var type: String
        internal set
    var price: String
        internal set
    /**
     * Price in micro-units of the currency, as SkuDetails reports it; the second constructor
     * divides it down for marketPrice.
     */
    var priceAmountMicros: Long
        internal set
    var priceCurrencyCode: String
        internal set
    var title: String
        internal set
    var description: String
        internal set
    var originalPrice: String
        internal set
    var originalPriceMicros: Long
        internal set
    var iconUrl: String
        internal set

    /*
     * Fail safe constructor
     */
    constructor(productId: String) : super() {
        // With no listing data, every text field is empty and both micro amounts are zero, so
        // marketPrice ends up as 0.0 without any division.
        skuDetails = null
        this.productId = productId
        this.type = ""
        this.price = ""
        this.priceAmountMicros = 0
        this.priceCurrencyCode = ""
        this.title = ""
        this.description = ""
        this.originalPrice = ""
        this.originalPriceMicros = 0
        this.iconUrl = ""

        marketPid = productId
        marketCurrency = this.priceCurrencyCode
        marketPrice = this.priceAmountMicros.toDouble()
        marketTitle = this.title
        marketDescription = this.description
    }

    /**
     * Each value is read from SkuDetails once here; later reads of these fields do not consult
     * skuDetails again.
     */
    constructor(skuDetails: SkuDetails) : super() {
        this.skuDetails = skuDetails
        this.productId = skuDetails.sku
        this.type = skuDetails.type
        this.price = skuDetails.price
        this.priceAmountMicros = skuDetails.priceAmountMicros
        this.priceCurrencyCode = skuDetails.priceCurrencyCode
        this.title = skuDetails.title
        this.description = skuDetails.description
        this.originalPrice = skuDetails.originalPrice
        this.originalPriceMicros = skuDetails.originalPriceAmountMicros
        this.iconUrl = skuDetails.iconUrl

        marketPid = this.productId
        marketCurrency = this.priceCurrencyCode
        // Converts micros to whole currency units; for example, 1_990_000 micros gives 1.99.
        marketPrice = this.priceAmountMicros.toDouble() / 1_000_000
        marketTitle = this.title
        marketDescription = this.description
    }

    /**
     * The keys are snake_case except iconUrl, and readers of this JSON must use these exact names.
     */
    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        val data = JSONObject()

        data.put("product_id", productId)
        data.put("type", type)
        data.put("price", price)
        data.put("price_amount_micros", priceAmountMicros)
        data.put("price_currency_code", priceCurrencyCode)
        data.put("title", title)
        data.put("description", description)
        data.put("original_price", originalPrice)
        data.put("original_price_micros", originalPriceMicros)
        data.put("iconUrl", iconUrl)

        return data
    }

    override fun toString(): String {
        return "PlayStoreProduct Info" +
                "\n product_id: ${productId}" +
                "\n type: ${type}" +
                "\n price: ${price}" +
                "\n price_amount_micros: ${priceAmountMicros}" +
                "\n price_currency_code: ${priceCurrencyCode}" +
                "\n title: ${title}" +
                "\n description: ${description}" +
                "\n original_price: ${originalPrice}" +
                "\n original_price_micros: ${originalPriceMicros}" +
                "\n iconUrl: ${iconUrl}"
    }

}
