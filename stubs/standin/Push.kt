// Stand-in server's push endpoints: each player's (or, before sign-in, each device's) agreement and device tokens,
// and the push opens reported.
package standin

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object Push {
    /** What the server keeps for one player or device. */
    class Entry {
        var notice: Boolean? = null
        var night: Boolean? = null
        /** Device token by platform (ADM, FCM). */
        val tokens: MutableMap<String, String> = ConcurrentHashMap()
    }

    /** Keyed "player:<player_id>" or, without a player, "device:<did>". */
    val entries: MutableMap<String, Entry> = ConcurrentHashMap()
    val opens: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    fun key(json: JSONObject): String? = when {
        json.optString("player_id").isNotBlank() -> "player:${json.optString("player_id")}"
        json.optString("did").isNotBlank() -> "device:${json.optString("did")}"
        else -> null
    }

    fun install() {
        entries.clear()
        opens.clear()
        StandInServer.handle("/push/agreement/info") { call ->
            val key = key(call.json) ?: return@handle StandInServer.fail(-1, "player_id or did is missing")
            val entry = entries[key]
            val notice = entry?.notice
            if (notice == null) StandInServer.ok()
            else StandInServer.ok(JSONObject().put("notice", notice).put("night", entry.night == true))
        }
        StandInServer.handle("/push/agreement") { call ->
            val key = key(call.json) ?: return@handle StandInServer.fail(-1, "player_id or did is missing")
            if (!call.json.has("notice") || !call.json.has("night")) return@handle StandInServer.fail(-1, "agreement is missing")
            entries.getOrPut(key) { Entry() }.apply {
                notice = call.json.getBoolean("notice")
                night = call.json.getBoolean("night")
            }
            StandInServer.ok()
        }
        StandInServer.handle("/push/2/tokens") { call ->
            val key = key(call.json) ?: return@handle StandInServer.fail(-1, "player_id or did is missing")
            val token = call.json.optString("token")
            val platform = call.json.optString("platform")
            if (token.isBlank() || platform.isBlank()) return@handle StandInServer.fail(-1, "token or platform is missing")
            entries.getOrPut(key) { Entry() }.apply {
                tokens[platform] = token
                if (call.json.has("notice")) notice = call.json.getBoolean("notice")
                if (call.json.has("night")) night = call.json.getBoolean("night")
            }
            StandInServer.ok()
        }
        StandInServer.handle("/push/opens") { call ->
            if (key(call.json) == null || !call.json.has("push_id")) return@handle StandInServer.fail(-1, "push_id is missing")
            opens.add(call.json)
            StandInServer.ok()
        }
    }
}
