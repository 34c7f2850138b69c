// Stand-in for the ONE store IAP SDK v16 converter (com.skplanet.dodo.helper.ConverterFactory): reads a response JSON
// into the SDK's Response PDU.
package com.skplanet.dodo.helper

import com.skplanet.dodo.pdu.Response
import org.json.JSONObject

object ConverterFactory {
    @JvmStatic
    fun getConverter(): Converter = Converter

    object Converter {
        fun fromJson(json: String): Response {
            val root = JSONObject(json)
            return Response().apply {
                api_version = root.optString("api_version").ifEmpty { null }
                identifier = root.optString("identifier").ifEmpty { null }
                method = root.optString("method").ifEmpty { null }
                val r = root.getJSONObject("result")
                result = Response.Result().apply {
                    code = r.optString("code").ifEmpty { null }
                    message = r.optString("message").ifEmpty { null }
                    txid = r.optString("txid")
                    receipt = r.optString("receipt").ifEmpty { null }
                    count = if (r.has("count")) r.getInt("count") else null
                    val list = r.optJSONArray("product")
                    product = (0 until (list?.length() ?: 0)).map { i ->
                        val p = list!!.getJSONObject(i)
                        Response.Product().apply {
                            id = p.getString("id")
                            name = p.optString("name")
                            type = p.optString("type").ifEmpty { null }
                            kind = p.optString("kind").ifEmpty { null }
                            price = if (p.has("price")) p.getDouble("price") else null
                        }
                    }
                }
            }
        }
    }
}
