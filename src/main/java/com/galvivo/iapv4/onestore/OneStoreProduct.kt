/*
 * Adapts a OneStore ProductDetail to MarketProduct, copying id, currency, price and title in init;
 * JSON output reparses the detail's raw JSON.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.ProductDetail
import com.galvivo.iapv4.MarketProduct

import org.json.JSONObject

class OneStoreProduct(val productDetail: ProductDetail) : MarketProduct() {
    init {
        marketPid = productDetail.productId
        marketCurrency = productDetail.priceCurrencyCode
        // Converts the micros string to whole units: "4990000" gives 4.99, and unparseable text
        // gives 0.0.
        marketPrice = productDetail.priceAmountMicros.toDoubleOrNull()?.div(1e6) ?: 0.0
        marketTitle = productDetail.title
    }
    override fun toJSONObject(): JSONObject {
        return JSONObject(productDetail.originalJson)
    }
    override fun toString(): String {
        return "OneStoreProduct Info\n" + runCatching { JSONObject(productDetail.originalJson).toString(4) }.getOrNull()
    }
}
