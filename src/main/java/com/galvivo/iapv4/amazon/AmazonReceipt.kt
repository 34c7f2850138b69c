/*
 * Turns one Amazon Appstore purchase into an IAPV4 receipt. The Appstore's UserData and Receipt
 * are copied once, at construction, into plain fields. The server receipt string, the unique id
 * and the purchase log are then built from those fields. AmazonTransactionFinishHandler builds it
 * with a null additionalInfo.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

/**
 * Receipt for an Amazon Appstore purchase: the Appstore user and the receipt id, which the server verifies with the
 * Appstore's receipt verification service.
 */
class AmazonReceipt(
    product: IAPV4Product,
    additionalInfo: String?,
    val userData: UserData,
    val receipt: Receipt
) : IAPV4Receipt(IAPV4Type.AMAZON_APPSTORE, product, 4) {

    /**
     * Properties are initialized in declaration order, so these fields must stay above the
     * overrides that read them.
     */
    val receiptId: String = receipt.receiptId
    val userId: String = userData.userId
    val marketplace: String = userData.marketplace
    val sku: String = receipt.sku
    /**
     * The product type is kept as its enum name, for example CONSUMABLE.
     */
    val productType: String = receipt.productType.name
    /**
     * The purchase date is turned into milliseconds since the epoch.
     */
    val purchaseTime: Long = receipt.purchaseDate.time

    /**
     * This carries only the receipt id, user, marketplace and sku. The product type and time go to
     * purchaseLog instead.
     */
    override val hiveiapReceipt: String = JSONObject()
        .put("receipt_id", receiptId)
        .put("user_id", userId)
        .put("marketplace", marketplace)
        .put("sku", sku)
        .toString()

    override val uniqueId: String = receiptId

    override val purchaseLog: JSONObject = JSONObject()
        .put("receipt_id", receiptId)
        .put("user_id", userId)
        .put("product_type", productType)
        .put("purchase_time", purchaseTime)

    /**
     * setBypassInfo() runs as a property initializer, so it runs before the init block below sets
     * the additional info.
     */
    override val bypassInfo: String = setBypassInfo()

    init {
        setAdditionalInfo(additionalInfo)
    }

    override fun toString(): String = super.toString() +
            "\n    receiptId: $receiptId" +
            "\n    userId: $userId" +
            "\n    marketplace: $marketplace" +
            "\n    sku: $sku" +
            "\n    productType: $productType" +
            "\n"

    /**
     * Adds camelCase keys to the base JSON, unlike the snake_case keys of hiveiapReceipt and
     * purchaseLog.
     */
    override fun toJSON(): JSONObject = super.toJSON()
        .put("receiptId", receiptId)
        .put("userId", userId)
        .put("marketplace", marketplace)
        .put("sku", sku)
        .put("productType", productType)
        .put("purchaseTime", purchaseTime)
}
