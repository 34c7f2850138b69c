/*
 * Wraps a Samsung PurchaseVo as a SAMSUNG_GALAXYSTORE receipt. The purchase's fields are read once
 * at construction, and hiveiapReceipt, uniqueId, purchaseLog and toJSON are all built from those
 * values.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.IAPV4
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject

/**
 * A Galaxy Store purchase. The server checks it with the store by its purchase id; the purchase's JSON goes with it.
 * The pass-through parameter is the game's additionalInfo.
 */
class GalaxyStoreReceipt(
    productInfo: IAPV4.IAPV4Product,
    val purchaseVo: PurchaseVo
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE, productInfo, 4) {

    val purchaseData: String = purchaseVo.jsonString
    val purchaseId: String = purchaseVo.purchaseId
    val paymentId: String = purchaseVo.paymentId
    val orderId: String = purchaseVo.orderId
    val purchaseDate: String = purchaseVo.purchaseDate

    /**
     * Carries the purchase id and the whole purchase JSON as one string; if building it throws,
     * the receipt is an empty string.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put("purchase_id", purchaseId)
            put(HiveKeys.KEY_purchase_data, purchaseData)
        }.toString()
    }.getOrDefault("")

    /**
     * The purchase id doubles as the unique id, so two receipts for the same purchase compare
     * equal by it.
     */
    override val uniqueId: String = purchaseId

    /**
     * If building the log throws, an empty object is logged instead.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_orderId, orderId)
            put("paymentId", paymentId)
            put("purchaseDate", purchaseDate)
        }
    }.getOrElse { JSONObject() }

    override val bypassInfo: String = setBypassInfo()

    init {
        setAdditionalInfo(purchaseVo.passThroughParam)
    }

    override fun toString(): String {
        // Pretty-printed when purchaseData parses as JSON, printed as it is otherwise.
        val data = runCatching { JSONObject(purchaseData).toString(4) }.getOrDefault(purchaseData)
        return super.toString() + "\n    $data\n"
    }

    override fun toJSON(): JSONObject = super.toJSON().apply {
        put(HiveKeys.KEY_purchaseData, purchaseData)
        put(HiveKeys.KEY_orderId, orderId)
        put("purchaseId", purchaseId)
        put("paymentId", paymentId)
        put("purchaseDate", purchaseDate)
    }
}
