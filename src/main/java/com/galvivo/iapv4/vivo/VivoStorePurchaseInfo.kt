package com.galvivo.iapv4.vivo

import com.prilerex.hivecore.HiveKeys
import org.json.JSONException
import org.json.JSONObject

/**
 * A vivo order as VivoStore records it (from the pay result or a missed-order report), read back from its JSON.
 * Throws JSONException when [json] is missing or not such a record.
 */
class VivoStorePurchaseInfo @Throws(JSONException::class) constructor(json: String?) {
    val originalJson: String? = json

    /**
     * A null json throws JSONException rather than NullPointerException, matching the declared
     * throw.
     */
    private val data = JSONObject(json ?: throw JSONException("no vivo purchase data"))

    /** vivo's order number. */
    val transNo: String = data.getString(HiveKeys.KEY_transNo.value)

    /** The game's order number sent with the order. */
    val cpOrderNumber: String = data.getString(HiveKeys.KEY_cpOrderNumber.value)

    /**
     * isNull is true both for a missing key and for a JSON null, so either one gives null here.
     */
    val uid: String? = optional(HiveKeys.KEY_uid)

    /** The player who paid; null for an order rebuilt from a missed-order report. */
    val vid: String? = optional(HiveKeys.KEY_vid)

    val productId: String? = optional(HiveKeys.KEY_productId)

    /** The order amount in fen (price × 100). */
    val productPrice: String? = optional(HiveKeys.KEY_productPrice)

    /** True for an order rebuilt from a missed-order report rather than from the pay result. */
    val isReOrder: Boolean = data.optBoolean(HiveKeys.KEY_is_reorder.value, false)

    /**
     * Other values come back as their string form: a number 600 is read as "600".
     */
    private fun optional(key: HiveKeys): String? = if (data.isNull(key.value)) null else data.optString(key.value)

    /**
     * Prints the raw record.
     */
    override fun toString(): String = "VivoStorePurchaseInfo $originalJson"
}
