/*
 * Builds a Google Play receipt from a purchase result, the matching PlayStoreProduct and the
 * game's own IAPV4Product, copying their values into read-only fields at construction. From those
 * fields it derives the values the IAPV4Receipt base declares: the receipt JSON, a transaction id,
 * a purchase log and bypass info. Kotlin runs the property initializers top to bottom and then the
 * init block, so setBypassInfo and setAdditionalInfo see every field declared above them already
 * set. toJSON and toString extend the base output with the Play-specific fields.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

class PlayStoreReceipt(
    product: IAPV4Product,
    playStoreProduct: PlayStoreProduct,
    playStorePurchase: Purchase
) : IAPV4Receipt(IAPV4Type.GOOGLE_PLAYSTORE, product, 3) {

    /**
     * The raw purchase JSON and its signature are kept exactly as received, because the signature
     * is computed over that exact string.
     */
    val purchaseData: String = playStorePurchase.originalJson
    val signature: String = playStorePurchase.signature
    val itemType: String = playStoreProduct.type

    val orderId: String = playStorePurchase.orderId
    val packageName: String = playStorePurchase.packageName
    val sku: String = playStorePurchase.sku

    val purchaseTime: Long = playStorePurchase.purchaseTime
    val purchaseState: Int = playStorePurchase.purchaseState
    val developerPayload: String = playStorePurchase.developerPayload

    val token: String = playStorePurchase.purchaseToken


    /**
     * These come from the game's product definition, not from the store listing, so they can
     * differ from the store's price and currency.
     */
    val gameCurrency: String = product.currency
    val gamePrice: Double = product.price



    /**
     * Null when the purchase carries no accountIdentifiers.
     */
    val obfuscatedAccountId: String? = playStorePurchase.accountIdentifiers?.obfuscatedAccountId

    val serverId = Configuration.serverId

    /*
     * HIVEIAP Receipt: purchase data and signature as a JSON string.
     */
    override val hiveiapReceipt: String = runCatching {
        // If building this JSON throws, the receipt becomes the empty string instead of failing
        // construction.
        JSONObject().apply {
            this.put(HiveKeys.KEY_purchase_data, purchaseData)
            this.put(HiveKeys.KEY_signature, signature)
        }.toString()
    }.getOrDefault("")

    /*
     * Transaction ID: the order id, or the purchase token when the order id is blank.
     */
    override val uniqueId: String = when {
        // isBlank also counts a whitespace-only orderId as blank; for example, orderId "" with
        // token "abc" gives uniqueId "abc".
        playStorePurchase.orderId.isBlank() -> playStorePurchase.purchaseToken
        else -> playStorePurchase.orderId
    }

    /**
     * Uses the same fallback pattern: if building the log throws, it becomes an empty JSONObject.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            this.put(HiveKeys.KEY_user_id_hash, obfuscatedAccountId)

        }
    }.getOrDefault(JSONObject())

    /**
     * Runs during construction, after the fields above are set but before the init block.
     */
    override val bypassInfo: String = setBypassInfo()

    override fun toString(): String {
        return super.toString().run {
            StringBuilder().apply {
                append(this@run)
                append("\n    purchaseData: ").append(purchaseData)
                append("\n    signature: ").append(signature)
                append("\n")
                append("\n    itemType: ").append(itemType)
                append("\n    orderId: ").append(orderId)
                append("\n    packageName: ").append(packageName)
                append("\n    sku: ").append(sku)
                append("\n    purchaseTime: ").append(purchaseTime)
                append("\n    purchaseState: ").append(purchaseState)
                append("\n    developerPayload: ").append(developerPayload)
                append("\n    token: ").append(token)
                append("\n    gameCurrency: ").append(gameCurrency)
                append("\n    gamePrice: ").append(gamePrice)
                append("\n")
            }
        }.toString()
    }

    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            this.put(HiveKeys.KEY_purchaseData, purchaseData)
            this.put(HiveKeys.KEY_signature, signature)
            this.put(HiveKeys.KEY_itemType, itemType)
            this.put(HiveKeys.KEY_orderId, orderId)
            this.put(HiveKeys.KEY_packageName, packageName)
            this.put(HiveKeys.KEY_sku, sku)
            this.put(HiveKeys.KEY_developerPayload, developerPayload)
            this.put(HiveKeys.KEY_token, token)
            // Uses the account's vid, or its uid when vid is null.
            this.put(HiveKeys.KEY_vid, account.vid ?: account.uid)
            this.put(HiveKeys.KEY_gameCurrency, gameCurrency)
            this.put(HiveKeys.KEY_gamePrice, gamePrice)
            this.put(HiveKeys.KEY_serverId, serverId)
        }
    }

    init {
        // Runs last, after every property initializer, so developerPayload and the derived receipt
        // values already exist.
        setAdditionalInfo(developerPayload)
    }

}
