// Stand-in server's sign-in endpoints (provision at setup, IdP list, guest and IdP sign-in, sign-in of a known
// player, connect/disconnect of IdP accounts, the choice that settles a connect conflict, maintenance notices and
// the blacklist) and the profile server's get-user: it issues DIDs, players and their tokens and keeps them in
// memory, answering each call from what it was sent.
package standin

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Server {
    /** A player the server issued: its token, the device it was made on, its linked IdP accounts (idp_id to user id). */
    class Player(val id: Long, val token: String, val did: String, val nickname: String) {
        val links: MutableMap<String, String> = linkedMapOf()
    }

    /** Answer codes of the sign-in server (besides 0). */
    const val CONFLICT_PLAYER = 100
    const val INVALID_SESSION = 200

    val players: MutableMap<Long, Player> = java.util.concurrent.ConcurrentHashMap()
    val dids: MutableSet<String> = java.util.Collections.synchronizedSet(linkedSetOf())
    /** The IdPs the game offers (server configuration; a test may change it). */
    val idps: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Notices the blocked-country check answers (empty: the game is open where the device is; a test may add). */
    val blockedCountryNotices = JSONArray()
    var agreementVersion = 1

    /**
     * A maintenance the game's operator has set: its notice texts, button and action (0-3), page, the time it ends
     * (epoch ms) and any extra buttons (`action`, `url`, `button`). Answered while it has not ended.
     */
    class Maintenance(val title: String, val message: String, val button: String, val action: Int, val url: String,
                      val endsAt: Long, val exButtons: List<Triple<Int, String, String>> = emptyList()) {
        val startsAt = System.currentTimeMillis()
    }

    /** The maintenances in force (a test may add one to turn maintenance on). */
    val maintenances: MutableList<Maintenance> = java.util.Collections.synchronizedList(mutableListOf())

    /** Blocked players: player id to the reason the operator gave (a test may block one). */
    val blacklist: MutableMap<Long, String> = java.util.concurrent.ConcurrentHashMap()
    private var nextPlayerId = 0L

    fun install() {
        players.clear()
        dids.clear()
        idps.clear()
        idps.addAll(listOf("GUEST", "GOOGLE", "LINE"))
        while (blockedCountryNotices.length() > 0) blockedCountryNotices.remove(0)
        agreementVersion = 1
        maintenances.clear()
        blacklist.clear()
        nextPlayerId = 20_000_000L

        StandInServer.handle("/provision/get-agreement") { call ->
            needAppId(call) ?: StandInServer.ok(JSONObject().put("data", JSONObject().put("version", agreementVersion)))
        }
        StandInServer.handle("/provision/get-blocked-country") { call ->
            needAppId(call) ?: StandInServer.ok(JSONObject().put("maintenance", JSONArray(blockedCountryNotices.toString())))
        }
        StandInServer.handle("/provision/integration") { call ->
            needAppId(call) ?: run {
                val sent = call.json.optString("did")
                val did = if (sent.isNotBlank()) sent else "did-${UUID.randomUUID()}"
                dids.add(did)
                StandInServer.ok(JSONObject().put("data", JSONObject().put("did", did)).put("maintenance", maintenanceNotices()))
            }
        }
        StandInServer.handle("/provision/get-maintenance") { call ->
            needAppId(call) ?: StandInServer.ok(JSONObject().put("maintenance", maintenanceNotices()))
        }
        StandInServer.handle("/blacklist") { call ->
            needAppId(call) ?: run {
                val notices = JSONArray()
                if (call.json.has("player_id")) {
                    val player = session(call) ?: return@handle StandInServer.fail(INVALID_SESSION, "invalid session")
                    blacklist[player.id]?.let { reason ->
                        notices.put(JSONObject().put("title", "Account restricted")
                            .put("message", "Player ${player.id} is restricted: $reason")
                            .put("html_message", "<b>Player ${player.id}</b> is restricted: $reason")
                            .put("button", "Exit").put("action", 2).put("url", ""))
                    }
                }
                StandInServer.ok(JSONObject().put("maintenance", notices))
            }
        }
        StandInServer.handle("/idp") { call ->
            needAppId(call) ?: StandInServer.ok(JSONObject().put("data", JSONArray(idps.map { JSONObject().put("idp_id", it) })))
        }
        StandInServer.handle("/auth/signin") { call ->
            val did = call.json.optString("did")
            when {
                needAppId(call) != null -> needAppId(call)!!
                did !in dids -> StandInServer.fail(-3, "unknown did")
                else -> {
                    val player = newPlayer(did, "Guest")
                    player.links["GUEST"] = did
                    signedIn(player, "GUEST")
                }
            }
        }
        StandInServer.handle("/auth/signinidp") { call ->
            val idp = call.json.optString("idp_id")
            val userId = call.json.optString("idp_user_id")
            when {
                needAppId(call) != null -> needAppId(call)!!
                idp !in idps || userId.isBlank() -> StandInServer.fail(-4, "invalid idp account")
                else -> {
                    val player = owner(idp, userId)
                        ?: newPlayer(call.json.optString("did"), "$idp $userId").also { it.links[idp] = userId }
                    signedIn(player, idp)
                }
            }
        }
        StandInServer.handle("/auth/signinplayer") { call ->
            session(call)?.let { player ->
                StandInServer.ok(JSONObject().put("data", linksOf(player)))
            } ?: StandInServer.fail(INVALID_SESSION, "invalid session")
        }
        StandInServer.handle("/auth/connect") { call ->
            val idp = call.json.optString("idp_id")
            val userId = call.json.optString("idp_user_id")
            val player = session(call)
            val other = owner(idp, userId)
            when {
                player == null -> StandInServer.fail(INVALID_SESSION, "invalid session")
                idp !in idps || userId.isBlank() -> StandInServer.fail(-4, "invalid idp account")
                other != null && other.id != player.id -> StandInServer.Reply(body = JSONObject()
                    .put("result_code", CONFLICT_PLAYER).put("result_msg", "the account belongs to another player")
                    .put("data", JSONObject().put("player_id", other.id).put("idp_user_id", userId).put("idp_id", idp)).toString())
                else -> {
                    player.links[idp] = userId
                    StandInServer.ok()
                }
            }
        }
        StandInServer.handle("/auth/selectidp") { call ->
            val idp = call.json.optString("idp_id")
            val userId = call.json.optString("idp_user_id")
            val selected = call.json.optLong("selected_player_id")
            val player = session(call) ?: return@handle StandInServer.fail(INVALID_SESSION, "invalid session")
            val other = owner(idp, userId)
            when {
                other == null || other.id == player.id -> StandInServer.fail(-4, "no conflict for this account")
                selected == player.id -> {
                    other.links.remove(idp)
                    player.links[idp] = userId
                    signedIn(player, idp)
                }
                selected == other.id -> signedIn(other, idp)
                else -> StandInServer.fail(-4, "the selected player is not in the conflict")
            }
        }
        StandInServer.handle("/auth/disconnect") { call ->
            val player = session(call) ?: return@handle StandInServer.fail(INVALID_SESSION, "invalid session")
            if (player.links.remove(call.json.optString("idp_id")) == null) StandInServer.fail(-4, "not linked")
            else StandInServer.ok()
        }
        StandInServer.handle("/profile/get-user") { call ->
            val ids = call.json.optJSONArray("uid_list") ?: JSONArray()
            val data = JSONArray()
            for (i in 0 until ids.length()) {
                players[ids.optLong(i)]?.let { data.put(JSONObject().put("uid", it.id).put("nickname", it.nickname).put("image_url", "")) }
            }
            StandInServer.ok(JSONObject().put("error_code", 0).put("error_msg", "").put("data", data))
        }
    }

    /** The notices of the maintenances not yet ended, with the seconds left and the period. */
    private fun maintenanceNotices(): JSONArray {
        val now = System.currentTimeMillis()
        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
        return JSONArray(maintenances.toList().filter { it.endsAt > now }.map { m ->
            JSONObject().put("title", m.title).put("message", m.message).put("button", m.button).put("action", m.action)
                .put("url", m.url).put("remaining_time", ((m.endsAt - now + 999) / 1000).toInt())
                .put("start_date", format.format(java.util.Date(m.startsAt))).put("end_date", format.format(java.util.Date(m.endsAt)))
                .apply {
                    if (m.exButtons.isNotEmpty()) put("ex_buttons", JSONArray(m.exButtons.map { (action, url, button) ->
                        JSONObject().put("action", action).put("url", url).put("button", button)
                    }))
                }
        })
    }

    private fun needAppId(call: StandInServer.Call): StandInServer.Reply? =
        if (call.json.optString("appid").isEmpty()) StandInServer.fail(-2, "appid is missing") else null

    @Synchronized
    private fun newPlayer(did: String, name: String): Player {
        val id = ++nextPlayerId
        return Player(id, "token-${UUID.randomUUID()}", did, "$name $id").also { players[id] = it }
    }

    private fun owner(idp: String, userId: String): Player? = players.values.firstOrNull { it.links[idp] == userId }

    /** The player whose token the call carries, when it is the player the call names. */
    private fun session(call: StandInServer.Call): Player? {
        val player = players[call.json.optLong("player_id")] ?: return null
        return if (call.headers["authorization"] == player.token) player else null
    }

    private fun linksOf(player: Player) = JSONArray(player.links.map { (idp, userId) ->
        JSONObject().put("player_id", player.id).put("idp_user_id", userId).put("idp_id", idp)
    })

    private fun signedIn(player: Player, idp: String): StandInServer.Reply {
        val body = JSONObject().put("result_code", 0).put("result_msg", "success")
            .put("data", JSONObject().put("player_id", player.id).put("idp_user_id", player.links[idp]).put("idp_id", idp))
            .put("list", linksOf(player))
        return StandInServer.Reply(body = body.toString(), headers = mapOf("Authorization" to player.token))
    }
}
