package com.galvivo.iapv4.xiaomi

import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.prilerex.hivecore.HiveKeys
import org.json.JSONObject

/**
 * Receipt for a Xiaomi order: the game's product and the order record, which the server checks against Xiaomi's
 * notice.
 */
class XiaomiStoreReceipt(
    product: IAPV4Product,
    val purchaseInfo: XiaomiStorePurchaseInfo,
    additionalInfo: String?
) : IAPV4Receipt(IAPV4Type.XIAOMI_APPSTORE, product, 1) {

    val cpOrderId: String = purchaseInfo.cpOrderId
    /**
     * This can be null when the record has no Xiaomi account.
     */
    val xiaomiUid: String? = purchaseInfo.xiaomiUid

    /** The order record as XiaomiStore wrote it. */
    override val hiveiapReceipt: String = purchaseInfo.originalJson ?: ""

    /** The game's order id, unique per payment. */
    override val uniqueId: String = cpOrderId

    /**
     * If building the log throws, the receipt is still created and its purchase log is left empty.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_cpOrderId.value, cpOrderId)
            put(HiveKeys.KEY_productCode.value, purchaseInfo.productCode)
            // A null xiaomiUid removes the key, so the field is left out of the log rather than
            // written as null.
            put(HiveKeys.KEY_xiaomiUid.value, xiaomiUid)
        }
    }.getOrDefault(JSONObject())

    override val bypassInfo: String = setBypassInfo()

    init {
        setAdditionalInfo(additionalInfo)
    }

    override fun toString(): String = super.toString() + "\n    cpOrderId: $cpOrderId\n    xiaomiUid: $xiaomiUid\n"

    override fun toJSON(): JSONObject = super.toJSON().apply {
        put(HiveKeys.KEY_cpOrderId.value, cpOrderId)
        // As in purchaseLog, a null xiaomiUid leaves this key out.
        put(HiveKeys.KEY_xiaomiUid.value, xiaomiUid)
    }
}
