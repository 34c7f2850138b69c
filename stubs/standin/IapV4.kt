// Stand-in server's IAP V4 endpoints: the game's market list and products (from the data file iapv4.json next to
// this file), purchase verification and the finish notice. All calls share one address; the body's "api" names the
// endpoint. Verification checks the market data against what was sent: the store's signature, the product, the
// player the store recorded (hashed vid) and that the purchase was paid; verified and finished purchases are kept in
// memory. The market list answers the data file's "market_list" (a test may list others with listMarkets); Amazon
// receipts are looked up with the Appstore's receipt verification service, Huawei purchase data checked by signature.
package standin

import android.util.Base64
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object IapV4 {
    /** The game's markets and products; a test may change them. */
    lateinit var data: JSONObject
        private set

    /** Purchase tokens the server verified, with the vid that sent them. */
    val verified = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Purchase tokens the game reported finished. */
    val finished: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun install() {
        data = JSONObject(File(System.getProperty("standin.iapv4.data") ?: "stubs/standin/iapv4.json").readText())
        verified.clear()
        finished.clear()
        StandInServer.handle("/api_v4/call") { call ->
            val body = call.json
            when {
                body.optString("appid").isEmpty() -> StandInServer.fail(-2, "appid is missing")
                body.optString("vid").isEmpty() -> StandInServer.fail(-3, "vid is missing")
                else -> when (body.optString("api")) {
                    "market" -> market()
                    "product" -> product(body)
                    "purchase" -> verify(body)
                    "post_purchase" -> finish(body)
                    else -> StandInServer.fail(-1, "unknown api: ${body.optString("api")}")
                }
            }
        }
    }

    private fun markets(): List<JSONObject> = data.getJSONArray("markets").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun products(market: JSONObject): List<JSONObject> =
        market.getJSONArray("products").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun market(): StandInServer.Reply {
        val list = JSONArray()
        listedMarkets().forEach { market ->
            val (subs, items) = products(market).partition { it.optString("product_type") == "subscription" }
            list.put(JSONObject()
                .put("market_id", market.getInt("market_id"))
                .put("market_pid_list", JSONArray(items.map { it.getString("market_pid") }))
                .put("market_subscription_pid_list", JSONArray(subs.map { it.getString("market_pid") })))
        }
        return StandInServer.ok(JSONObject().put("market_list", list))
    }

    private fun product(body: JSONObject): StandInServer.Reply {
        val market = markets().firstOrNull { it.getInt("market_id") == body.optInt("market_id") }
            ?: return StandInServer.fail(-4, "no such market: ${body.opt("market_id")}")
        val asked = body.optJSONArray("market_pid_list")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        val list = JSONArray()
        products(market).filter { asked.isNullOrEmpty() || it.getString("market_pid") in asked }.forEach { list.put(JSONObject(it.toString())) }
        return StandInServer.ok(JSONObject().put("product_list", list))
    }

    private fun sha256(data: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(data.toByteArray(Charsets.UTF_8))

    /** The Play purchase data in a verification or finish body, once it checks out; otherwise the refusal. */
    private fun playPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> {
        if (body.optInt("market_id") != 2) return null to StandInServer.fail(-4, "market not verifiable: ${body.opt("market_id")}")
        val receipt = runCatching { JSONObject(body.optString("receipt")) }.getOrNull()
            ?: return null to StandInServer.fail(-5, "receipt is not JSON")
        val purchaseData = receipt.optString("purchase_data")
        val purchase = runCatching { JSONObject(purchaseData) }.getOrNull()
            ?: return null to StandInServer.fail(-5, "purchase_data is not JSON")
        val refusal = when {
            Base64.encodeToString(sha256(purchaseData), Base64.NO_WRAP) != receipt.optString("signature") -> "signature does not match"
            purchase.optString("productId") != body.optString("market_pid") -> "product does not match"
            purchase.optString("obfuscatedAccountId") != sha256(body.getString("vid")).joinToString("") { "%02x".format(it) } -> "purchase belongs to another player"
            purchase.optInt("purchaseState") != 1 -> "purchase is not paid"
            else -> null
        }
        return if (refusal == null) purchase to null else null to StandInServer.fail(-6, refusal)
    }

    private fun verify(body: JSONObject): StandInServer.Reply {
        val (purchase, refusal) = marketPurchase(body)
        if (purchase == null) return refusal!!
        val token = purchase.getString("purchaseToken")
        if (token in finished && body.optInt("request_type") == 1) return StandInServer.fail(-7, "purchase already finished")
        verified[token] = body.getString("vid")
        return StandInServer.ok(JSONObject().put("market_pid", body.optString("market_pid")).put("request_type", body.optInt("request_type")))
    }

    private fun finish(body: JSONObject): StandInServer.Reply {
        val (purchase, refusal) = marketPurchase(body)
        if (purchase == null) return refusal!!
        val token = purchase.getString("purchaseToken")
        if (verified[token] == null) return StandInServer.fail(-8, "purchase was never verified")
        finished.add(token)
        return StandInServer.ok()
    }

    /**
     * The markets the market list answers, in this order (the data file's "market_list"; every market when it has
     * none). A test sells in other markets by listing them.
     */
    fun listMarkets(vararg marketIds: Int) {
        data.put("market_list", JSONArray(marketIds.toList()))
    }

    private fun listedMarkets(): List<JSONObject> {
        val listed = data.optJSONArray("market_list") ?: return markets()
        return (0 until listed.length()).mapNotNull { i -> markets().firstOrNull { it.getInt("market_id") == listed.getInt(i) } }
    }

    /** The market's purchase in a verification or finish body, with its "purchaseToken"; otherwise the refusal. */
    private fun marketPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> = when (body.optInt("market_id")) {
        4 -> amazonPurchase(body)
        6 -> huaweiPurchase(body)
        else -> playPurchase(body)
    }

    /**
     * An Amazon Appstore receipt, as the Appstore's receipt verification service finds it for the user: the sku must
     * be the product and the purchase not cancelled. Its receipt id is the purchase token.
     */
    private fun amazonPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> {
        val receipt = runCatching { JSONObject(body.optString("receipt")) }.getOrNull()
            ?: return null to StandInServer.fail(-5, "receipt is not JSON")
        val found = com.amazon.device.iap.StandInAppstore.verifyReceipt(receipt.optString("user_id"), receipt.optString("receipt_id"))
        val refusal = when {
            found == null -> "no such receipt of this user"
            found.sku != body.optString("market_pid") -> "product does not match"
            found.isCanceled() -> "purchase was cancelled"
            else -> null
        }
        return if (refusal == null) found!!.toJSON().put("purchaseToken", found.receiptId) to null else null to StandInServer.fail(-6, refusal)
    }

    /** A Huawei purchase: its data signed by the store, of the product, and paid (purchaseState 0). */
    private fun huaweiPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> {
        val receipt = runCatching { JSONObject(body.optString("receipt")) }.getOrNull()
            ?: return null to StandInServer.fail(-5, "receipt is not JSON")
        val purchaseData = receipt.optString("purchase_data")
        val purchase = runCatching { JSONObject(purchaseData) }.getOrNull()
            ?: return null to StandInServer.fail(-5, "purchase_data is not JSON")
        val refusal = when {
            Base64.encodeToString(sha256(purchaseData), Base64.NO_WRAP) != receipt.optString("signature") -> "signature does not match"
            purchase.optString("productId") != body.optString("market_pid") -> "product does not match"
            purchase.optInt("purchaseState", -1) != 0 -> "purchase is not paid"
            else -> null
        }
        return if (refusal == null) purchase to null else null to StandInServer.fail(-6, refusal)
    }
}
