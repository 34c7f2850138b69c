package com.galvivo.iapv4.samsung

import com.galvivo.iapv4.MarketProduct
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import org.json.JSONObject

/** A Galaxy Store product: id, local price and currency, name and description as the store gives them. */
class GalaxyStoreProduct(val galaxyProduct: ProductVo) : MarketProduct() {
    /**
     * Copied once from the store's product. Later changes to it are not seen.
     */
    init {
        marketPid = galaxyProduct.itemId
        marketCurrency = galaxyProduct.currencyCode
        marketPrice = galaxyProduct.itemPrice
        marketTitle = galaxyProduct.itemName
        marketDescription = galaxyProduct.itemDesc
    }

    /**
     * Parsed again from the store's JSON string on every call.
     */
    override fun toJSONObject(): JSONObject = JSONObject(galaxyProduct.jsonString)

    override fun toString(): String {
        // Falls back to the product ID alone if the store's JSON cannot be printed.
        val info = runCatching { toJSONObject().toString(4) }.getOrDefault(marketPid)
        return "GalaxyStoreProduct Info : \n $info"
    }
}
