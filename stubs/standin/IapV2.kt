// Stand-in server's IAP V2 and Lebi store endpoints. IAP V2 (one address, the body's "api" names the endpoint): the
// game's market list with the market-selection page, the shops (from the data file iapv2.json next to this file), the
// check before a purchase and the purchase, which verifies the market's receipt (Play: the store's signature, the
// product, the player's hashed vid and that it was paid; Lebi: an order the Lebi store made for that player) and
// gives it to the game once. Lebi (its API and its charge page): balances, purchases with Lebi, WeChat Pay top-ups
// that count once WeChat's server reported them paid. State is kept in memory.
package standin

import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object IapV2 {
    /** The game's markets and shops; a test may change them. */
    lateinit var data: JSONObject
        private set

    /** Purchases given to the game, by the market's purchase token or Lebi order id → IAP transaction id. */
    val granted = ConcurrentHashMap<String, String>()

    /** Lebi balances by vid; a test may set one. */
    val lebiBalances = ConcurrentHashMap<String, Int>()

    /** Lebi orders by order id, and WeChat Pay top-ups by prepay id. */
    private val lebiOrders = ConcurrentHashMap<String, JSONObject>()
    private val topUps = ConcurrentHashMap<String, JSONObject>()

    private var listed: Set<Int>? = null
    @Volatile private var dropNext = false

    fun install() {
        data = JSONObject(File(System.getProperty("standin.iapv2.data") ?: "stubs/standin/iapv2.json").readText())
        granted.clear()
        lebiBalances.clear()
        lebiOrders.clear()
        topUps.clear()
        listed = null
        dropNext = false
        StandInServer.handle("/api/call") { call ->
            val body = call.json
            when {
                body.optString("appid").isEmpty() -> StandInServer.fail(-2, "appid is missing")
                body.optString("vid").isEmpty() -> StandInServer.fail(-3, "vid is missing")
                else -> when (body.optString("api")) {
                    "market" -> market()
                    "shop" -> shop(body)
                    "purchase_check" -> purchaseCheck(body)
                    "purchase" -> if (dropNext) StandInServer.Reply(503, "unavailable", "text/plain").also { dropNext = false } else purchase(body)
                    else -> StandInServer.fail(-1, "unknown api: ${body.optString("api")}")
                }
            }
        }
        StandInServer.handle("/iap/select_market") { selectionPage() }
        StandInServer.handle("/module/api") { call -> lebi(call.json) }
        StandInServer.handle("/cn/login/BillLogin.jsp") { call -> chargePage(call.json) }
    }

    /** Has the market list answer these markets. */
    fun markets(vararg marketIds: Int) {
        listed = marketIds.toSet()
    }

    /** The next purchase call gets no answer (the server is unavailable once). */
    fun dropNextPurchase() {
        dropNext = true
    }

    private fun allMarkets(): List<JSONObject> = data.getJSONArray("markets").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun listedMarkets() = allMarkets().filter { listed?.contains(it.getInt("market_id")) ?: it.optBoolean("listed", true) }

    private fun shopProducts(market: JSONObject, location: String?): List<JSONObject> {
        val shops = market.getJSONObject("shops")
        val names = if (location == null) shops.keys().asSequence().toList() else listOf(location)
        return names.flatMap { name -> shops.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList() }
    }

    private fun marketOf(body: JSONObject) = listedMarkets().firstOrNull { it.getInt("market_id") == body.optInt("market_id") }

    private fun market(): StandInServer.Reply {
        val list = JSONArray()
        listedMarkets().forEach { market ->
            list.put(JSONObject().put("market_id", market.getInt("market_id")).put("market_app_id", market.getString("market_app_id"))
                .put("market_pid_list", JSONArray(shopProducts(market, null).map { it.getString("market_pid") }.distinct())))
        }
        val selectUrl = "http://${System.getProperty("hive.stub.server")}/iap/select_market"
        return StandInServer.ok(JSONObject().put("market_list", list).put("market_select_url", selectUrl))
    }

    /** The market-selection page: one link per listed market. */
    private fun selectionPage(): StandInServer.Reply = StandInServer.Reply(contentType = "text/html", body =
        "<html><body>" + listedMarkets().joinToString("") {
            "<a href=\"interwork://iap/selectmarket?market_id=${it.getInt("market_id")}\">market ${it.getInt("market_id")}</a><br>"
        } + "</body></html>")

    private fun shop(body: JSONObject): StandInServer.Reply {
        val market = marketOf(body) ?: return StandInServer.fail(-4, "no such market: ${body.opt("market_id")}")
        val location = body.optString("location_code")
        if (!market.getJSONObject("shops").has(location)) return StandInServer.fail(-5, "no shop at $location")
        return StandInServer.ok(JSONObject().put("product_list", JSONArray(shopProducts(market, location).map { JSONObject(it.toString()) })))
    }

    private fun product(body: JSONObject): JSONObject? =
        marketOf(body)?.let { market -> shopProducts(market, null).firstOrNull { it.getString("pid") == body.optString("pid") } }

    private fun purchaseCheck(body: JSONObject): StandInServer.Reply {
        val product = product(body) ?: return StandInServer.fail(-4, "no such product: ${body.opt("pid")}")
        return when {
            product.getDouble("price") != body.optDouble("price") -> StandInServer.fail(-6, "price does not match")
            product.getString("currency") != body.optString("currency") -> StandInServer.fail(-6, "currency does not match")
            else -> StandInServer.ok()
        }
    }

    private fun sha256(data: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(data.toByteArray(Charsets.UTF_8))

    private fun sha256Hex(data: String) = sha256(data).joinToString("") { "%02x".format(it) }

    /** The purchase's token once the market's receipt checks out; otherwise the refusal. */
    private fun verify(body: JSONObject, product: JSONObject): Pair<String?, String?> {
        val receipt = body.optJSONObject("receipt") ?: return null to "receipt is missing"
        val purchaseData = receipt.optString("purchase_data")
        val purchase = runCatching { JSONObject(purchaseData) }.getOrNull() ?: return null to "purchase_data is not JSON"
        val vid = body.getString("vid")
        return if (body.optInt("market_id") == 3) {
            val order = lebiOrders[purchase.optString("order_id")]
            when {
                order == null -> null to "the Lebi store has no such order"
                order.getString("vid") != vid -> null to "order belongs to another player"
                order.getString("market_pid") != product.getString("market_pid") -> null to "product does not match"
                else -> order.getString("order_id") to null
            }
        } else when {
            // The signature checked here is the Base64 SHA-256 digest of purchase_data. Google
            // Play instead signs the purchase data with RSA, and that signature is checked with
            // the app's public key, so a receipt from the real store does not match here.
            Base64.encodeToString(sha256(purchaseData), Base64.NO_WRAP) != receipt.optString("signature") -> null to "signature does not match"
            purchase.optString("productId") != product.getString("market_pid") -> null to "product does not match"
            purchase.optString("obfuscatedAccountId") != sha256Hex(vid) -> null to "purchase belongs to another player"
            purchase.optInt("purchaseState") != 1 -> null to "purchase is not paid"
            else -> purchase.getString("purchaseToken") to null
        }
    }

    private fun purchase(body: JSONObject): StandInServer.Reply {
        val product = product(body) ?: return StandInServer.fail(-4, "no such product: ${body.opt("pid")}")
        if (body.optInt("market_purchase_status") != 1) return StandInServer.ok(JSONObject().put("transaction_finish", false))
        val (token, refusal) = verify(body, product)
        if (token == null) return StandInServer.fail(-6, refusal!!)
        if (granted.containsKey(token) && body.optInt("request_type") == 1) return StandInServer.fail(-7, "purchase already given")
        val transactionId = granted.getOrPut(token) { "iap-" + UUID.randomUUID() }
        return StandInServer.ok(JSONObject().put("product", JSONObject(product.toString())).put("iap_transaction_id", transactionId)
            .put("transaction_finish", true))
    }

    // --- Lebi ---

    private fun lebiMarket() = allMarkets().first { it.getInt("market_id") == 3 }

    private fun lebi(body: JSONObject): StandInServer.Reply {
        val vid = body.optString("vid")
        if (vid.isEmpty()) return StandInServer.fail(-3, "vid is missing")
        return when (body.optString("api")) {
            "initialize" -> if (body.optString("market_app_id") == lebiMarket().getString("market_app_id")) StandInServer.ok()
                else StandInServer.fail(-2, "unknown Lebi app: ${body.opt("market_app_id")}")
            "balance" -> StandInServer.ok(JSONObject().put("balance", lebiBalances[vid] ?: 0))
            "purchase" -> lebiPurchase(vid, body.optString("market_pid"))
            "verify_order" -> verifyTopUp(vid, body.optString("prepay_id"))
            else -> StandInServer.fail(-1, "unknown api: ${body.optString("api")}")
        }
    }

    @Synchronized
    private fun lebiPurchase(vid: String, marketPid: String): StandInServer.Reply {
        val product = shopProducts(lebiMarket(), null).firstOrNull { it.getString("market_pid") == marketPid }
            ?: return StandInServer.fail(-4, "no such Lebi product: $marketPid")
        val price = product.getDouble("price").toInt()
        val balance = lebiBalances[vid] ?: 0
        if (price > balance) return StandInServer.fail(-5, "balance $balance is short of $price")
        lebiBalances[vid] = balance - price
        val order = JSONObject().put("order_id", "lebi-" + UUID.randomUUID()).put("vid", vid).put("market_pid", marketPid)
            .put("price", price).put("time", System.currentTimeMillis())
        lebiOrders[order.getString("order_id")] = order
        return StandInServer.ok(JSONObject().put("order", order).put("signature", Base64.encodeToString(sha256(order.toString()), Base64.NO_WRAP)))
    }

    /** A WeChat Pay order topping up [vid]'s balance by [amount], as the charge page makes it: the pay link's fields. */
    fun prepay(vid: String, amount: Int): Map<String, String> {
        val prepayId = "wx" + UUID.randomUUID().toString().replace("-", "")
        topUps[prepayId] = JSONObject().put("vid", vid).put("amount", amount).put("paid", false).put("credited", false)
        val fields = linkedMapOf("appid" to "wx-lebi-example", "partnerid" to "1900000109", "prepayid" to prepayId,
            "package" to "Sign=WXPay", "noncestr" to UUID.randomUUID().toString().take(16),
            "timestamp" to (System.currentTimeMillis() / 1000).toString())
        // The sign here is the uppercase SHA-256 hex of the fields in the order listed, with no
        // key. WeChat Pay instead signs the fields sorted by name, with the merchant key appended,
        // using MD5 or HMAC-SHA256.
        fields["sign"] = sha256Hex(fields.entries.joinToString("&") { "${it.key}=${it.value}" }).uppercase()
        return fields
    }

    /** WeChat's server reporting the order [prepayId] paid. */
    fun wechatPaid(prepayId: String) {
        topUps[prepayId]?.put("paid", true)
    }

    @Synchronized
    private fun verifyTopUp(vid: String, prepayId: String): StandInServer.Reply {
        val topUp = topUps[prepayId] ?: return StandInServer.fail(-4, "no such order: $prepayId")
        return when {
            topUp.getString("vid") != vid -> StandInServer.fail(-6, "order belongs to another player")
            !topUp.getBoolean("paid") -> StandInServer.fail(-6, "WeChat has not reported the order paid")
            else -> {
                if (!topUp.getBoolean("credited")) {
                    topUp.put("credited", true)
                    lebiBalances.merge(vid, topUp.getInt("amount"), Int::plus)
                }
                StandInServer.ok(JSONObject().put("balance", lebiBalances[vid] ?: 0))
            }
        }
    }

    /** The charge page for the posted player: the balance and a WeChat Pay link per top-up amount. */
    private fun chargePage(body: JSONObject): StandInServer.Reply {
        val vid = body.optString("vid")
        if (vid.isEmpty()) return StandInServer.Reply(400, "no player", "text/plain")
        val links = listOf(10, 60, 100).joinToString("") { amount ->
            val order = prepay(vid, amount)
            "<a href=\"interwork://wxpay?" + order.entries.joinToString("&") { "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" } +
                    "\">$amount Lebi</a><br>"
        }
        return StandInServer.Reply(contentType = "text/html",
            body = "<html><body><p>Balance: ${lebiBalances[vid] ?: 0}</p>$links<a href=\"interwork://close\">Close</a></body></html>")
    }
}
