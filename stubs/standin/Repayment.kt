// Stand-in server's repayment endpoints: the refund information of a player (the refunded purchases a test marks with
// owe(), with what the game's market data says of their products) and the verification of a repayment: a purchase
// the IAP V4 endpoints verified for the same player, of the refunded product, not finished (granted) and not used for
// another repayment, marks the refund repaid. While a player owes a repayment the hub's login answers error 2300.
package standin

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object Repayment {
    /** A refunded purchase of product [marketPid] in market [marketId], refunded at [time] (ms). */
    class Refund(val id: String, val marketId: Int, val marketPid: String, val time: Long) {
        /** "require" until repaid, then "complete". */
        var state = "require"
        /** The purchase token that repaid it. */
        var token: String? = null
    }

    /** Refunded purchases by the player's vid. */
    val refunds: MutableMap<String, MutableList<Refund>> = ConcurrentHashMap()

    /** Each owing player's code for customer support, by vid. */
    val csCodes: MutableMap<String, String> = ConcurrentHashMap()

    /** Marks the player [vid] as owing: purchases of [marketPids] in market [marketId] were refunded now. */
    fun owe(vid: Long, marketId: Int, vararg marketPids: String) {
        val list = refunds.getOrPut(vid.toString()) { java.util.Collections.synchronizedList(ArrayList()) }
        marketPids.forEach { list.add(Refund(UUID.randomUUID().toString(), marketId, it, System.currentTimeMillis())) }
        csCodes.getOrPut(vid.toString()) { UUID.randomUUID().toString().take(8).uppercase() }
    }

    /** True while [vid] has a refunded purchase not repaid. */
    fun owes(vid: String): Boolean = refunds[vid]?.any { it.state != "complete" } == true

    fun install() {
        refunds.clear()
        csCodes.clear()
        StandInServer.handle("/api_v4/refund/info") { call -> info(call.json) }
        StandInServer.handle("/api_v4/verify_repayment") { call -> verify(call.json) }
    }

    /** The game's product [marketPid] in market [marketId], as the IAP data lists it now. */
    private fun product(marketId: Int, marketPid: String): JSONObject? {
        val markets = IapV4.data.getJSONArray("markets")
        for (i in 0 until markets.length()) {
            val market = markets.getJSONObject(i)
            if (market.getInt("market_id") != marketId) continue
            val products = market.getJSONArray("products")
            for (j in 0 until products.length()) if (products.getJSONObject(j).getString("market_pid") == marketPid) return products.getJSONObject(j)
        }
        return null
    }

    /** The player's refunded purchases; one whose product the market no longer sells cannot be repaid ("impossible"). */
    private fun info(body: JSONObject): StandInServer.Reply {
        val vid = body.optString("vid").takeIf { it.isNotBlank() && it != "null" } ?: return StandInServer.fail(-3, "vid is missing")
        val list = JSONArray()
        refunds[vid].orEmpty().toList().forEach { refund ->
            val product = product(refund.marketId, refund.marketPid)
            list.put(JSONObject()
                .put("refund_id", refund.id)
                .put("market_id", refund.marketId)
                .put("market_pid", refund.marketPid)
                .put("title", product?.optString("title") ?: refund.marketPid)
                .put("price", product?.optDouble("price") ?: 0.0)
                .put("currency", product?.optString("currency") ?: "")
                .put("refund_time", refund.time)
                .put("state", if (refund.state == "require" && product == null) "impossible" else refund.state))
        }
        return StandInServer.ok(JSONObject().put("refund_list", list).put("cs_code", csCodes[vid] ?: ""))
    }

    private fun verify(body: JSONObject): StandInServer.Reply {
        val vid = body.optString("vid")
        val refund = refunds[vid]?.firstOrNull { it.id == body.optString("refund_id") }
            ?: return StandInServer.fail(-4, "no such refund of this player")
        if (refund.state == "complete") return StandInServer.fail(-7, "refund already repaid")
        if (refund.marketId != body.optInt("market_id") || refund.marketPid != body.optString("market_pid")) {
            return StandInServer.fail(-6, "purchase is not of the refunded product")
        }
        val (purchase, refusal) = IapV4.marketPurchase(body)
        if (purchase == null) return refusal!!
        val token = purchase.getString("purchaseToken")
        val refusal2 = when {
            IapV4.verified[token] != vid -> "purchase was not verified for this player"
            token in IapV4.finished -> "purchase was already finished"
            refunds.values.any { list -> list.any { it.token == token } } -> "purchase already repaid a refund"
            else -> null
        }
        if (refusal2 != null) return StandInServer.fail(-6, refusal2)
        refund.token = token
        refund.state = "complete"
        return StandInServer.ok(JSONObject().put("refund_id", refund.id).put("state", refund.state))
    }
}
