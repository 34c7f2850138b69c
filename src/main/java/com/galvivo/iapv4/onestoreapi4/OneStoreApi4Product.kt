/*
 * Adapts a store Response.Product to MarketProduct: init copies id, name and price into the shared
 * market fields, fixes the currency to KRW and reuses the name as the description, while
 * toJSONObject serializes the raw product.
 */
package com.galvivo.iapv4.onestoreapi4

import com.galvivo.iapv4.MarketProduct
import com.skplanet.dodo.pdu.Response
import org.json.JSONException
import org.json.JSONObject

class OneStoreApi4Product(
    val product: Response.Product
) : MarketProduct() {

    init {
        marketPid = product.id
        marketCurrency = "KRW"
        marketPrice = product.price
        marketTitle = product.name
        // 원스토어 상품에는 설명 항목이 없어 이름을 사용
        marketDescription = product.name
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("id", product.id)
        json.put("name", product.name)
        json.put("type", product.type)
        json.put("kind", product.kind)
        // A null price is written as 0 so that the key stays present.
        json.put("price", product.price ?: 0)
        return json
    }

    override fun toString(): String {
        return "OneStoreProduct Info : \n$product"
    }

}
