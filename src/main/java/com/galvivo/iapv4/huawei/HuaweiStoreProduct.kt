/*
 * Adapts a Huawei ProductInfo into the shared MarketProduct fields. One constructor builds a bare
 * placeholder from a product id alone, and the other copies id, currency, price, title and
 * description from store data. toJSONObject and toString read from huaweiProduct rather than from
 * the copied market fields.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.iapv4.MarketProduct
import com.huawei.hms.iap.entity.ProductInfo
import org.json.JSONObject

class HuaweiStoreProduct: MarketProduct {
    /**
     * Replacing this after construction does not update marketPid, marketPrice or the other copied
     * fields; only toJSONObject and toString follow the new value.
     */
    var huaweiProduct: ProductInfo
    internal set

    constructor(productId: String) : super() {
        this.marketPid = productId
        // Only productId is set on this ProductInfo, so the other values in toJSONObject are
        // whatever an unfilled ProductInfo reports.
        this.huaweiProduct = ProductInfo().apply {
            this.productId = productId
        }
    }

    constructor(productInfo: ProductInfo): super() {
        this.huaweiProduct = productInfo
        this.marketPid = productInfo.productId
        this.marketCurrency = productInfo.currency
        // Micros are millionths of the currency unit, so a microsPrice of 1_990_000 gives 1.99.
        this.marketPrice = productInfo.microsPrice.toDouble() / 1_000_000.0
        this.marketTitle = productInfo.productName
        this.marketDescription = productInfo.productDesc
    }

    override fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            put("productId", huaweiProduct.productId)
            put("priceType", huaweiProduct.priceType)
            put("price", huaweiProduct.price)
            put("microsPrice", huaweiProduct.microsPrice)
            put("originalLocalPrice", huaweiProduct.originalLocalPrice)
            put("originalMicroPrice", huaweiProduct.originalMicroPrice)
            put("currency", huaweiProduct.currency)
            put("productName", huaweiProduct.productName)
            put("productDesc", huaweiProduct.productDesc)
            put("subPeriod", huaweiProduct.subPeriod)
            put("subSpecialPrice", huaweiProduct.subSpecialPrice)
            put("subSpecialPriceMicros", huaweiProduct.subSpecialPriceMicros)
            put("subSpecialPeriod", huaweiProduct.subSpecialPeriod)
            put("subSpecialPeriodCycles", huaweiProduct.subSpecialPeriodCycles)
            put("subFreeTrialPeriod", huaweiProduct.subFreeTrialPeriod)
            put("subGroupId", huaweiProduct.subGroupId)
            put("subGroupTitle", huaweiProduct.subGroupTitle)
            put("subProductLevel", huaweiProduct.subProductLevel)
        }
    }

    override fun toString(): String {
        // If building or formatting the JSON throws, only the product id is shown.
        val marketInfo = try {
            toJSONObject().toString(4)
        } catch (e: Exception) {
            marketPid
        }
        return "HuaweiStoreProduct Info : \n " + marketInfo
    }

}
