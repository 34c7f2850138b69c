/*
 * Turns a OneStore PurchaseData into a ONESTORE receipt: the constructor copies the purchase
 * fields into vals, then init derives the base class's abstract values from them. hiveiapReceipt
 * packs the raw purchase data with its signature, uniqueId is the order id, and purchaseLog holds
 * the store code. toString and toJSON extend the base class output with the copied fields.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.PurchaseData
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4

import org.json.JSONObject

class OneStoreReceipt(
    product: IAPV4.IAPV4Product,
    val purchase: PurchaseData,
    val storeCode: String?
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.ONESTORE, product, 6) {
    val purchaseData: String = purchase.originalJson
    val signature: String = purchase.signature

    val orderId: String = purchase.orderId
    val packageName: String = purchase.packageName
    val productId: String = purchase.productId

    val purchaseTime: Long = purchase.purchaseTime
    /**
     * Boolean flattened to 1 or 0 so it serializes as a number.
     */
    val acknowledgeState: Int = if (purchase.isAcknowledged) 1 else 0
    val purchaseToken: String = purchase.purchaseToken
    val billingKey: String = purchase.billingKey

    val purchaseState: Int = purchase.purchaseState
    val recurringState: Int = purchase.recurringState
    val developerPayload: String? = purchase.developerPayload


    override val hiveiapReceipt:String
    override val uniqueId: String
    override val purchaseLog: JSONObject
    override val bypassInfo: String

    /**
     * Runs after the property initializers above because Kotlin initializes in declaration order,
     * so every copied field already holds its value here.
     */
    init {
        // Any exception while building the JSON leaves hiveiapReceipt as an empty string rather
        // than failing construction.
        hiveiapReceipt = runCatching {
            with(JSONObject()) {
                put(HiveKeys.KEY_purchase_data, purchaseData)
                put(HiveKeys.KEY_signature, signature)
                toString()
            }
        }.getOrDefault("")
        uniqueId = orderId
        // On failure the log falls back to an empty JSONObject.
        purchaseLog = runCatching {
            with(JSONObject()) {
                put(HiveKeys.KEY_store_code, storeCode)
                this
            }
        }.getOrElse { JSONObject() }
        // Called only after the three other overrides are assigned; the payload passed to
        // setAdditionalInfo may be null.
        bypassInfo = setBypassInfo()
        setAdditionalInfo(developerPayload)
    }

    override fun toString(): String {
        var result = super.toString()
        result += "\n    purchaseData: ${purchaseData}"
        result += "\n    signature: ${signature}\n"
        result += "\n    orderId: ${orderId}"
        result += "\n    packageName: ${packageName}"
        result += "\n    productId: ${productId}"
        result += "\n    purchaseTime: ${purchaseTime}"
        result += "\n    acknowledgeState: ${acknowledgeState}"
        result += "\n    purchaseToken: ${purchaseToken}"
        result += "\n    billingKey: ${billingKey}"
        result += "\n    purchaseState: ${purchaseState}"
        result += "\n    recurringState: ${recurringState}"
        result += "\n    storeCode: ${storeCode}\n"
        return result
    }

    override fun toJSON(): JSONObject {
        // developerPayload is not added by this override.
        val result = super.toJSON()
        with(result) {
            // Uses KEY_purchaseData here, a different constant from the KEY_purchase_data used
            // inside hiveiapReceipt.
            put(HiveKeys.KEY_purchaseData, purchaseData)
            put(HiveKeys.KEY_signature, signature)

            put(HiveKeys.KEY_orderId, orderId)
            put(HiveKeys.KEY_packageName, packageName)
            put(HiveKeys.KEY_productId, productId)

            put(HiveKeys.KEY_purchaseTime, purchaseTime)
            put(HiveKeys.KEY_acknowledgeState, acknowledgeState)
            put(HiveKeys.KEY_purchaseToken, purchaseToken)
            put(HiveKeys.KEY_billingKey, billingKey)

            put(HiveKeys.KEY_purchaseState, purchaseState)
            put(HiveKeys.KEY_recurringState, recurringState)

            put(HiveKeys.KEY_storeCode, storeCode)
        }
        return result
    }
}
