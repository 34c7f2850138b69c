// Stand-in server's IAP V4 endpoints: the game's market list and products (from the data file iapv4.json next to
// this file), purchase verification and the finish notice. All calls share one address; the body's "api" names the
// endpoint. Verification checks the market data against what was sent: the store's signature, the product, the
// player the store recorded (hashed vid) and that the purchase was paid; verified and finished purchases are kept in
// memory.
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
        listed = null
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

    /** The market ids a test has the market list answer; null: the data file's markets not marked "listed": false. */
    private var listed: Set<Int>? = null

    /** Has the market list answer these markets (their products stay those of the data file). */
    fun markets(vararg marketIds: Int) {
        listed = marketIds.toSet()
    }

    private fun isListed(market: JSONObject) = listed?.contains(market.getInt("market_id")) ?: market.optBoolean("listed", true)

    private fun products(market: JSONObject): List<JSONObject> =
        market.getJSONArray("products").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun market(): StandInServer.Reply {
        val list = JSONArray()
        markets().filter { isListed(it) }.forEach { market ->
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

    /** The purchase in a verification or finish body (Play here, other markets in their own functions), once it checks out; otherwise the refusal. */
    private fun playPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> {
        oneStorePurchase(body)?.let { return it }
        galaxyPurchase(body)?.let { return it }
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
        val (purchase, refusal) = playPurchase(body)
        if (purchase == null) return refusal!!
        val token = purchase.getString("purchaseToken")
        if (token in finished && body.optInt("request_type") == 1) return StandInServer.fail(-7, "purchase already finished")
        verified[token] = body.getString("vid")
        return StandInServer.ok(JSONObject().put("market_pid", body.optString("market_pid")).put("request_type", body.optInt("request_type")))
    }

    private fun finish(body: JSONObject): StandInServer.Reply {
        val (purchase, refusal) = playPurchase(body)
        if (purchase == null) return refusal!!
        val token = purchase.getString("purchaseToken")
        if (verified[token] == null) return StandInServer.fail(-8, "purchase was never verified")
        finished.add(token)
        return StandInServer.ok()
    }

    private fun sha256Hex(data: String) = sha256(data).joinToString("") { "%02x".format(it) }

    private fun refuse(code: Int, message: String): Pair<JSONObject?, StandInServer.Reply?> = null to StandInServer.fail(code, message)

    /**
     * A ONE store purchase (market 3), checked with the store as its server-to-server check does; null for another
     * market. A receipt of the older SDK (API v4) carries the store's response (txid and signed receipt); one of the
     * current SDK carries the purchase data and its signature. The answer's "purchaseToken" names the purchase.
     */
    private fun oneStorePurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?>? {
        if (body.optInt("market_id") != 3) return null
        val receipt = runCatching { JSONObject(body.optString("receipt")) }.getOrNull() ?: return refuse(-5, "receipt is not JSON")
        receipt.optJSONObject("result")?.let { result ->
            val txid = result.optString("txid")
            val product = com.skplanet.dodo.StandInDodo.verify(txid, result.optString("receipt"))
            return when (product) {
                null -> refuse(-6, "the store has no such paid purchase")
                body.optString("market_pid") -> JSONObject().put("purchaseToken", txid) to null
                else -> refuse(-6, "product does not match")
            }
        }
        val purchaseData = receipt.optString("purchase_data")
        if (!com.gaa.sdk.iap.StandInOneStore.verify(purchaseData, receipt.optString("signature"))) return refuse(-6, "signature does not match")
        val purchase = JSONObject(purchaseData)
        val (_, gameUserId) = com.gaa.sdk.iap.StandInOneStore.purchase(purchase.optString("purchaseToken"))
            ?: return refuse(-6, "the store has no such purchase")
        return when {
            purchase.optString("productId") != body.optString("market_pid") -> refuse(-6, "product does not match")
            gameUserId != sha256Hex(body.getString("vid")) -> refuse(-6, "purchase belongs to another player")
            purchase.optInt("purchaseState", -1) != 0 -> refuse(-6, "purchase is not paid")
            else -> purchase to null
        }
    }

    /** A Galaxy Store purchase (market 5), checked with the store by its purchase id; null for another market. */
    private fun galaxyPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?>? {
        if (body.optInt("market_id") != 5) return null
        val receipt = runCatching { JSONObject(body.optString("receipt")) }.getOrNull() ?: return refuse(-5, "receipt is not JSON")
        val purchaseId = receipt.optString("purchase_id")
        val purchase = com.samsung.android.sdk.iap.lib.helper.StandInGalaxy.verify(purchaseId)
            ?: return refuse(-6, "the store has no such purchase")
        if (purchase.optString("mItemId") != body.optString("market_pid")) return refuse(-6, "product does not match")
        return JSONObject().put("purchaseToken", purchaseId) to null
    }
}
