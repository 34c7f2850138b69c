/*
 * Wraps a VivoStorePurchaseInfo as an IAPV4 receipt of type VIVO_APPSTORE. Its ids are copied from
 * the record when the receipt is built. The record's original JSON becomes the receipt text and
 * vivo's transNo the unique id. The same ids, plus the price for the log, go into purchaseLog and
 * toJSON.
 */
package com.galvivo.iapv4.vivo

import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.prilerex.hivecore.HiveKeys
import org.json.JSONObject

/**
 * Receipt for a vivo order: the game's product and the order record, which the server checks against vivo's notice.
 */
class VivoStoreReceipt(
    product: IAPV4Product,
    val purchaseInfo: VivoStorePurchaseInfo,
    additionalInfo: String?
) : IAPV4Receipt(IAPV4Type.VIVO_APPSTORE, product, 1) {

    /**
     * These are non-null because VivoStorePurchaseInfo cannot be built without transNo and
     * cpOrderNumber, since getString throws when either is absent.
     */
    val transNo: String = purchaseInfo.transNo
    val cpOrderNumber: String = purchaseInfo.cpOrderNumber
    val isReOrder: Boolean = purchaseInfo.isReOrder

    /** The order record as VivoStore wrote it. */
    override val hiveiapReceipt: String = purchaseInfo.originalJson ?: ""

    /** vivo's order number. */
    override val uniqueId: String = transNo

    /**
     * runCatching turns any exception from put into an empty log, so a bad field never stops the
     * receipt being built. A null productPrice leaves its key out, because Android's
     * JSONObject.put removes the mapping for a null value.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_transNo.value, transNo)
            put(HiveKeys.KEY_cpOrderNumber.value, cpOrderNumber)
            put(HiveKeys.KEY_productPrice.value, purchaseInfo.productPrice)
            put(HiveKeys.KEY_is_reorder.value, isReOrder)
        }
    }.getOrDefault(JSONObject())

    /**
     * Initializers run top to bottom, so setBypassInfo runs before the init block below passes
     * additionalInfo on.
     */
    override val bypassInfo: String = setBypassInfo()

    init {
        setAdditionalInfo(additionalInfo)
    }

    override fun toString(): String = super.toString() + "\n    transNo: $transNo\n    cpOrderNumber: $cpOrderNumber\n    isReOrder: $isReOrder\n"

    /**
     * The vivo keys are added on top of the base JSON and replace any base entry with the same
     * name.
     */
    override fun toJSON(): JSONObject = super.toJSON().apply {
        put(HiveKeys.KEY_transNo.value, transNo)
        put(HiveKeys.KEY_cpOrderNumber.value, cpOrderNumber)
        put(HiveKeys.KEY_is_reorder.value, isReOrder)
    }
}
