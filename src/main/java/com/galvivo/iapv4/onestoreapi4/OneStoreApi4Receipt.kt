/*
 * Turns a store purchase Response into an IAPV4Receipt of type ONESTORE, version 4. Construction
 * first copies the response's top-level and result fields into mutable properties. In declaration
 * order, it then builds the receipt JSON string, uniqueId, purchase log and bypass info from those
 * properties, and finally applies additionalInfo in the init block. toString and toJSON read the
 * current property values, while the strings built during construction stay fixed.
 */
package com.galvivo.iapv4.onestoreapi4

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.skplanet.dodo.pdu.Response
import org.json.JSONObject

class OneStoreApi4Receipt(
    product: IAPV4Product,
    additionalInfo: String?,
    val purchaseVid: String?,
    val response: Response
) : IAPV4Receipt(IAPV4Type.ONESTORE, product, 4) {

    // Dodo 가 보내준 데이터  flat 하게 불러오기
    var txid: String = response.result.txid
    var api_version: String? = response.api_version
    var identifier: String? = response.identifier
    var method: String? = response.method
    var code: String? = response.result.code
    var message: String? = response.result.message
    var receipt: String? = response.result.receipt
    var count: Int? = response.result.count
    /**
     * Only the first product in the result is wrapped, and an empty product list makes
     * construction throw.
     */
    var oneStoreProduct: OneStoreApi4Product? = OneStoreApi4Product(response.result.product[0])


    // IAPV4Receipt 필수 항목
    override val hiveiapReceipt: String = runCatching {
        // Rebuilds the response as nested JSON, with the top-level keys plus a result object that
        // holds the product; if anything throws, the receipt becomes an empty string.
        val json: JSONObject = JSONObject().apply {
            //계층구조 + 컨텍스트 와 상관없는 api_version, identifier, method 먼저 넣어주자
            put(KEY_api_version, api_version)
            put(KEY_identifier, identifier)
            put(KEY_method, method)
            //컨텍스트 상 result 관련 항목들 넣어주자
            val resultObj:JSONObject = JSONObject().apply {
                put(KEY_code, code)
                put(KEY_message, message)
                put(KEY_txid, txid)
                put(KEY_receipt, receipt)
                put(KEY_count, count)
                put(KEY_product, oneStoreProduct?.toJSONObject())
            }
            put(KEY_result, resultObj)

        }
        json.toString()
    }.getOrDefault("")

    /**
     * This is read from the response, so reassigning txid later does not change it.
     */
    override val uniqueId: String = response.result.txid

    override val purchaseLog: JSONObject = runCatching {
        val json: JSONObject = JSONObject().apply {
            put(KEY_purchase_vid, purchaseVid)
        }
        json
    }.getOrDefault(JSONObject())

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this is computed before
     * the init block applies additionalInfo.
     */
    override val bypassInfo: String = setBypassInfo()

    init {
        // type 은 상위 생성자에 이미 있음, version 은 4 로 상위 생성자에서 처리
        setAdditionalInfo(additionalInfo)
    }

    override fun toString(): String {
        return super.toString()+
                "\n" +
                "    txid: ${this.txid}\n" +
                "\n" +
                "    api_version: ${this.api_version}\n" +
                "    identifier: ${this.identifier}\n" +
                "\n" +
                "    method: ${this.method}\n" +
                "    code: ${this.code}\n" +
                "    message: ${this.message}\n" +
                "    receipt: ${this.receipt}\n" +
                "    count: ${this.count}\n" +
                "\n" +
                "    oneStoreProduct: ${this.oneStoreProduct}\n"
    }

    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(KEY_txid, txid)
            put(KEY_api_version, api_version)
            put(KEY_identifier, identifier)
            put(KEY_method, method)
            put(KEY_code, code)
            put(KEY_message, message)
            put(KEY_receipt, receipt)
            put(KEY_count, count)
            // Unlike in hiveiapReceipt, the product goes in as a JSON string, or as an empty
            // string when there is none.
            put(KEY_oneStoreProduct, oneStoreProduct?.toJSONObject()?.toString()?:"")
        }
    }
}
