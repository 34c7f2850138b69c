package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.HiveKeys
import org.json.JSONException
import org.json.JSONObject

/**
 * A Xiaomi order as XiaomiStore records it after a paid miUniPay, read back from its JSON. Throws JSONException when
 * [json] is missing or not such a record.
 */
class XiaomiStorePurchaseInfo @Throws(JSONException::class) constructor(json: String?) {
    val originalJson: String? = json

    /**
     * A null json throws JSONException rather than NullPointerException, matching the declared
     * throw.
     */
    private val data = JSONObject(json ?: throw JSONException("no Xiaomi purchase data"))

    /** The game's order id sent with the order. */
    val cpOrderId: String = data.getString(HiveKeys.KEY_cpOrderId.value)

    /** The Xiaomi product code (the market pid). */
    val productCode: String = data.getString(HiveKeys.KEY_productCode.value)

    /**
     * Missing and JSON-null keys both give null here, through the same rule as optional below.
     */
    val uid: String? = optional(HiveKeys.KEY_uid)

    /** The player who paid. */
    val vid: String? = optional(HiveKeys.KEY_vid)

    /** The Xiaomi account that paid. */
    val xiaomiUid: String? = optional(HiveKeys.KEY_xiaomiUid)

    /**
     * isNull covers both a missing key and a JSON null; any other value is read in its string
     * form.
     */
    private fun optional(key: HiveKeys): String? = if (data.isNull(key.value)) null else data.optString(key.value)

    override fun toString(): String = "XiaomiStorePurchaseInfo $originalJson"
}
