/*
 * Wraps one Huawei purchase: the raw purchase-data JSON string and its signature are kept as
 * given, and the order id, product id, pay type and developer payload are read out of it once, at
 * construction. These values feed the receipt string, the purchase log and toJSON, and orderId
 * serves as the unique id.
 */
package com.galvivo.iapv4.huawei

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class HuaweiReceipt(
    iapType: IAPV4.IAPV4Type, product: IAPV4.IAPV4Product,
    val purchaseData: String, val signature: String
): IAPV4.IAPV4Receipt(iapType, product, 4) {

    /**
     * This is parsed during construction, so purchaseData that is not valid JSON makes the
     * constructor throw. It must stay above the fields below, because Kotlin runs initializers in
     * textual order.
     */
    private val purchaseDataJSONObject = JSONObject(purchaseData)
    /**
     * optString gives an empty string for a missing key, so an absent orderId also leaves uniqueId
     * empty.
     */
    val orderId : String = purchaseDataJSONObject.optString("orderId")
    val productId : String = purchaseDataJSONObject.optString("productId")
    val priceType: String = purchaseDataJSONObject.optString("payType")
    val developerPayload = purchaseDataJSONObject.optString("developerPayload")
    override val hiveiapReceipt = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_data, purchaseData)
            put(HiveKeys.KEY_signature, signature)
        }.toString()
    }.getOrDefault("")

    override val uniqueId: String = orderId

    override val purchaseLog = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchaseData, purchaseData)
            put(HiveKeys.KEY_signature, signature)
            put(HiveKeys.KEY_orderId, orderId)
            put(HiveKeys.KEY_productId, productId)
            put(HiveKeys.KEY_priceType, priceType)
        }
    }.getOrElse { JSONObject() }

    override val bypassInfo: String = setBypassInfo()

    init {
        setAdditionalInfo(developerPayload)
    }

    override fun toString(): String {
        // Pretty-prints with a four-space indent, and falls back to the raw string if it cannot be
        // parsed.
        val purchaseDataString = try {
            JSONObject(purchaseData).toString(4)
        } catch (e: Exception) {
            purchaseData
        }

        return StringBuilder(super.toString()).also {
            it.append("\n    " + purchaseDataString)
        }.append("\n").toString()
    }

    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(HiveKeys.KEY_purchaseData, purchaseData)
            put(HiveKeys.KEY_signature, signature)

            put(HiveKeys.KEY_orderId, orderId)
            put(HiveKeys.KEY_productId, productId)
            put(HiveKeys.KEY_priceType, priceType)
        }
    }
}
