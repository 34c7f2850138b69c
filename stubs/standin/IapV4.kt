// Stand-in server's IAP V4 endpoints: the game's market list and products (from the data file iapv4.json next to
// this file), purchase verification and the finish notice. All calls share one address; the body's "api" names the
// endpoint. Verification checks the market data against what was sent: the store's signature, the product, the
// player the store recorded (hashed vid) and that the purchase was paid; verified and finished purchases are kept in
// memory. Amazon receipts are looked up with the Appstore's receipt verification service, Huawei purchase data checked
// by signature.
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
        installChinaMarkets()
        StandInServer.handle("/api_v4/call") { call ->
            val body = call.json
            when {
                body.optString("appid").isEmpty() -> StandInServer.fail(-2, "appid is missing")
                body.optString("vid").isEmpty() -> StandInServer.fail(-3, "vid is missing")
                else -> when (body.optString("api")) {
                    "market" -> market()
                    "product" -> product(body)
                    "purchase" -> chinaMarketPurchase(body, finish = false) ?: verify(body)
                    "post_purchase" -> chinaMarketPurchase(body, finish = true) ?: finish(body)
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

    /** A receipt's purchase data, once the store's signature over it checks out and it is of the product; otherwise the refusal. */
    private fun signedPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> {
        val receipt = runCatching { JSONObject(body.optString("receipt")) }.getOrNull() ?: return refuse(-5, "receipt is not JSON")
        val purchaseData = receipt.optString("purchase_data")
        val purchase = runCatching { JSONObject(purchaseData) }.getOrNull() ?: return refuse(-5, "purchase_data is not JSON")
        return when {
            // This takes the Base64 SHA-256 digest of purchase_data as the store's signature, for
            // both Play and Huawei receipts. Both real stores sign the purchase data with RSA and
            // check it with the app's public key, so genuine receipts fail this comparison.
            Base64.encodeToString(sha256(purchaseData), Base64.NO_WRAP) != receipt.optString("signature") -> refuse(-6, "signature does not match")
            purchase.optString("productId") != body.optString("market_pid") -> refuse(-6, "product does not match")
            else -> purchase to null
        }
    }

    /** A Google Play purchase: signed by the store, of the product, of this player and paid (purchaseState 1). */
    private fun playPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> {
        val (purchase, refusal) = signedPurchase(body)
        return when {
            purchase == null -> null to refusal
            purchase.optString("obfuscatedAccountId") != sha256Hex(body.getString("vid")) -> refuse(-6, "purchase belongs to another player")
            purchase.optInt("purchaseState") != 1 -> refuse(-6, "purchase is not paid")
            else -> purchase to null
        }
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

    /** The market's purchase in a verification or finish body, with its "purchaseToken"; otherwise the refusal. */
    internal fun marketPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> = when (body.optInt("market_id")) {
        2 -> playPurchase(body)
        3 -> oneStorePurchase(body)
        4 -> amazonPurchase(body)
        5 -> galaxyPurchase(body)
        6 -> huaweiPurchase(body)
        else -> refuse(-4, "market not verifiable: ${body.opt("market_id")}")
    }

    /**
     * An Amazon Appstore receipt, as the Appstore's receipt verification service finds it for the user: the sku must
     * be the product and the purchase not cancelled. Its receipt id is the purchase token.
     */
    private fun amazonPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> {
        val receipt = runCatching { JSONObject(body.optString("receipt")) }.getOrNull() ?: return refuse(-5, "receipt is not JSON")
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
        val (purchase, refusal) = signedPurchase(body)
        return when {
            purchase == null -> null to refusal
            purchase.optInt("purchaseState", -1) != 0 -> refuse(-6, "purchase is not paid")
            else -> purchase to null
        }
    }

    private fun sha256Hex(data: String) = sha256(data).joinToString("") { "%02x".format(it) }

    private fun refuse(code: Int, message: String): Pair<JSONObject?, StandInServer.Reply?> = null to StandInServer.fail(code, message)

    /**
     * A ONE store purchase (market 3), checked with the store as its server-to-server check does. A receipt of the
     * older SDK (API v4) carries the store's response (txid and signed receipt); one of the current SDK carries the
     * purchase data and its signature. The answer's "purchaseToken" names the purchase.
     */
    private fun oneStorePurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> {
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

    /** A Galaxy Store purchase (market 5), checked with the store by its purchase id. */
    private fun galaxyPurchase(body: JSONObject): Pair<JSONObject?, StandInServer.Reply?> {
        val receipt = runCatching { JSONObject(body.optString("receipt")) }.getOrNull() ?: return refuse(-5, "receipt is not JSON")
        val purchaseId = receipt.optString("purchase_id")
        val purchase = com.samsung.android.sdk.iap.lib.helper.StandInGalaxy.verify(purchaseId)
            ?: return refuse(-6, "the store has no such purchase")
        if (purchase.optString("mItemId") != body.optString("market_pid")) return refuse(-6, "product does not match")
        return JSONObject().put("purchaseToken", purchaseId) to null
    }
}

// The China markets (vivo 7, Xiaomi 8): the store's server tells the game's server of each paid order at its callback
// address (ChinaMarketCallbackUrl); the game's server signs each vivo order before it is paid. Verification checks a
// receipt against the orders the store reported paid.

/** vivo orders the server signed, by cp_order_number, and vivo's paid notices, by vivo's order number. */
private val vivoSigned = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()
private val vivoPaid = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()

/** Xiaomi's paid notices, by the game's cpOrderId. */
private val xiaomiPaid = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()

/** The server's own key for vivo order signatures. */
private val vivoKey = java.util.UUID.randomUUID().toString()

private fun IapV4.installChinaMarkets() {
    vivoSigned.clear()
    vivoPaid.clear()
    xiaomiPaid.clear()
    StandInServer.handle("/api_v4/signature/vivo") { call -> vivoSignature(call.json) }
    StandInServer.handle("/vivo") { call -> vivoNotice(call.json) }
    StandInServer.handle("/xiaomi") { call -> xiaomiNotice(call.json) }
}

private fun IapV4.chinaProduct(marketId: Int, pid: String): JSONObject? {
    val markets = data.getJSONArray("markets")
    for (i in 0 until markets.length()) {
        val market = markets.getJSONObject(i)
        if (market.getInt("market_id") != marketId) continue
        val products = market.getJSONArray("products")
        for (j in 0 until products.length()) if (products.getJSONObject(j).getString("market_pid") == pid) return products.getJSONObject(j)
    }
    return null
}

private val vivoOrderFields = listOf("appid", "vivo_app_id", "cp_order_number", "order_amount", "product_name", "product_desc", "notify_url", "ext_info")

private fun vivoSign(order: JSONObject): String {
    val text = vivoOrderFields.sorted().joinToString("&") { "$it=${order.optString(it)}" } + "&" + vivoKey
    return java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

/** Signs a vivo order whose product is the game's and whose amount is its price in fen. */
private fun IapV4.vivoSignature(body: JSONObject): StandInServer.Reply {
    val product = chinaProduct(7, body.optString("ext_info")) ?: return StandInServer.fail(-4, "no such vivo product: ${body.opt("ext_info")}")
    val amount = Math.round(product.getDouble("price") * 100).toString()
    return when {
        body.optString("appid").isEmpty() -> StandInServer.fail(-2, "appid is missing")
        body.optString("cp_order_number").isEmpty() -> StandInServer.fail(-5, "cp_order_number is missing")
        body.optString("order_amount") != amount -> StandInServer.fail(-6, "order_amount ${body.opt("order_amount")} is not $amount")
        else -> {
            val order = JSONObject()
            vivoOrderFields.forEach { order.put(it, body.optString(it)) }
            val signature = vivoSign(order)
            vivoSigned[order.getString("cp_order_number")] = order.put("signature", signature)
            StandInServer.ok(JSONObject().put("signature", signature))
        }
    }
}

/** vivo's notice of a paid order: accepted ("success") for an order this server signed, with its amount and pid. */
private fun vivoNotice(body: JSONObject): StandInServer.Reply {
    val order = vivoSigned[body.optString("cpOrderNumber")]
    val accepted = order != null && body.optString("tradeStatus") == "0000" && body.optString("orderNumber").isNotEmpty() &&
            order.getString("signature") == body.optString("cpSignature") && order.getString("order_amount") == body.optString("orderAmount") &&
            order.getString("ext_info") == body.optString("extInfo")
    if (accepted) vivoPaid[body.getString("orderNumber")] = order!!
    return StandInServer.Reply(body = if (accepted) "success" else "fail", contentType = "text/plain")
}

/** Xiaomi's notice of a paid order: accepted for a product of the game's Xiaomi market. */
private fun IapV4.xiaomiNotice(body: JSONObject): StandInServer.Reply {
    val accepted = body.optString("cpOrderId").isNotEmpty() && body.optString("orderStatus") == "TRADE_SUCCESS" &&
            chinaProduct(8, body.optString("productCode")) != null
    if (accepted) xiaomiPaid[body.getString("cpOrderId")] = body
    return StandInServer.Reply(body = JSONObject().put("errcode", if (accepted) 200 else 1525).toString())
}

/**
 * Verifies ([finish] false) or finishes a vivo or Xiaomi receipt: the order must have been reported paid by the
 * store, for this pid, and belong to the player who sends it. Null for other markets.
 */
private fun IapV4.chinaMarketPurchase(body: JSONObject, finish: Boolean): StandInServer.Reply? {
    val marketId = body.optInt("market_id")
    if (marketId != 7 && marketId != 8) return null
    val receipt = runCatching { JSONObject(body.optString("receipt")) }.getOrNull() ?: return StandInServer.fail(-5, "receipt is not JSON")
    val pid = body.optString("market_pid")
    val (key, refusal) = if (marketId == 7) {
        val order = vivoPaid[receipt.optString("transNo")]
        receipt.optString("transNo") to when {
            order == null -> "vivo never reported this order paid"
            order.getString("cp_order_number") != receipt.optString("cpOrderNumber") -> "order number does not match"
            order.getString("ext_info") != pid -> "product does not match"
            else -> null
        }
    } else {
        val order = xiaomiPaid[receipt.optString("cpOrderId")]
        receipt.optString("cpOrderId") to when {
            order == null -> "Xiaomi never reported this order paid"
            order.getString("productCode") != pid || receipt.optString("productCode") != pid -> "product does not match"
            order.optString("uid") != receipt.optString("xiaomiUid") -> "Xiaomi account does not match"
            else -> null
        }
    }
    val vid = receipt.optString("vid")
    return when {
        refusal != null -> StandInServer.fail(-6, refusal)
        vid.isNotEmpty() && vid != body.getString("vid") -> StandInServer.fail(-6, "purchase belongs to another player")
        finish -> StandInServer.ok().also { finished.add(key) }
        key in finished && body.optInt("request_type") == 1 -> StandInServer.fail(-7, "purchase already finished")
        else -> {
            verified[key] = body.getString("vid")
            StandInServer.ok(JSONObject().put("market_pid", pid).put("request_type", body.optInt("request_type")))
        }
    }
}
