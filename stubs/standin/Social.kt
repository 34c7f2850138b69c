// Stand-in server's social endpoints: the hub's web pages (login, logout, profile) and the social API (save data,
// image upload, user information, device registration). The login page gives the player who posts to it (by vid,
// else did) a hub uid and a new session, and links them in a c2shub://login URL (error 2300 while the player owes a repayment, see Repayment.kt), as the hub's page does; the API
// answers for the uid and session of that login (or the vid), keeping the save data and images in memory; user
// information answers a known user (or the asking vid itself) to the login its peppermint cookie names.
package standin

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object Social {
    /** Hub uid by the vid (or did) that logged in. */
    val uids: MutableMap<String, String> = ConcurrentHashMap()
    /** Current session by hub uid. */
    val sessions: MutableMap<String, String> = ConcurrentHashMap()
    /** Save data by owner ("uid:<uid>" or "vid:<vid>"). */
    val saveData: MutableMap<String, String> = ConcurrentHashMap()
    /** Uploaded images (Base64) by their URL path. */
    val images: MutableMap<String, String> = ConcurrentHashMap()

    private fun page(body: String) = StandInServer.Reply(body = "<html><body>$body</body></html>", contentType = "text/html")

    private fun answer(errorCode: Int, message: String, fields: JSONObject = JSONObject()) =
        StandInServer.Reply(body = fields.put("error_code", errorCode).put("error_msg", message).toString())

    /** The owner of a social API call: the hub login whose session matches, else the player's vid. */
    private fun owner(json: JSONObject): String? {
        val uid = json.optString("uid")
        if (uid.isNotBlank() && json.has("sessionkey")) {
            return if (sessions[uid] == json.optString("sessionkey")) "uid:$uid" else null
        }
        return json.optString("vid").takeIf { it.isNotBlank() && it != "null" }?.let { "vid:$it" }
    }

    /** Who asks for user information: the hub login whose session the peppermint cookie carries, else as [owner] finds it. */
    private fun asker(json: JSONObject): String? {
        val peppermint = json.optJSONObject("cookies")?.optString("peppermint").orEmpty()
        if (peppermint.isBlank()) return owner(json)
        return sessions.entries.firstOrNull { it.value.take(8) == peppermint }?.let { "uid:${it.key}" }
    }

    fun install() {
        uids.clear(); sessions.clear(); saveData.clear(); images.clear()
        StandInServer.handle("/auth") { call ->
            val who = call.json.optString("vid").takeIf { it.isNotBlank() && it != "null" }
                ?: call.json.optJSONObject("cookies")?.optString("did")?.takeIf { it.isNotBlank() }
                ?: return@handle page("<p>No player</p><a href=\"c2shub://close\">close</a>")
            val uid = uids.getOrPut(who) { (100000 + uids.size).toString() }
            val session = UUID.randomUUID().toString().replace("-", "")
            sessions[uid] = session
            page("<a href=\"c2shub://login?error_code=${if (Repayment.owes(who)) 2300 else 0}&uid=$uid&sessionkey=$session&peppermint=${session.take(8)}\">login</a>")
        }
        StandInServer.handle("/auth/logout_proc") { call ->
            call.json.optJSONObject("cookies")?.optString("uid")?.let { sessions.remove(it) }
            page("<a href=\"c2shub://logout?error_code=0\">logout</a>")
        }
        StandInServer.handle("/profile") { call ->
            page("<p>uid ${call.json.optJSONObject("cookies")?.optString("uid")}</p><a href=\"c2shub://close\">close</a>")
        }
        StandInServer.handle("/savedata/upload") { call ->
            val owner = owner(call.json) ?: return@handle answer(-2, "invalid session")
            if (!call.json.has("data")) return@handle answer(-1, "data is missing")
            saveData[owner] = call.json.optString("data")
            answer(0, "success")
        }
        StandInServer.handle("/savedata/download") { call ->
            val owner = owner(call.json) ?: return@handle answer(-2, "invalid session")
            val data = saveData[owner] ?: return@handle answer(-3, "no save data")
            answer(0, "success", JSONObject().put("data", data))
        }
        StandInServer.handle("/savedata/delete") { call ->
            val owner = owner(call.json) ?: return@handle answer(-2, "invalid session")
            if (saveData.remove(owner) == null) answer(-3, "no save data") else answer(0, "success")
        }
        StandInServer.handle("/upload/image_with_json") { call ->
            val owner = owner(call.json) ?: return@handle answer(-2, "invalid session")
            val image = call.json.optString("image")
            if (image.isBlank()) return@handle answer(-1, "image is missing")
            val path = "/images/${owner.substringAfter(':')}/${UUID.randomUUID()}.png"
            images[path] = image
            answer(0, "success", JSONObject().put("url", "http://${call.headers["host"]}$path"))
        }
        StandInServer.handle("/v2/user") { call ->
            val owner = asker(call.json) ?: return@handle answer(-2, "invalid session")
            val uid = call.json.optString("uid").takeIf { it.isNotBlank() } ?: owner.substringAfter(':')
            val vid = uids.entries.firstOrNull { it.value == uid }?.key ?: uid.takeIf { owner == "vid:$it" }
                ?: return@handle answer(-4, "no such user: $uid")
            answer(0, "success", JSONObject().put("type", if (vid != uid) "hive" else "guest")
                .put("uid", uid).put("id", vid).put("name", "player $uid")
                .put("country", call.json.optString("game_language").ifBlank { "en" })
                .put("picture", images.keys.firstOrNull { it.startsWith("/images/$uid/") } ?: "")
                .put("comment", "").put("cached", false).put("is_test_account", 0))
        }
        StandInServer.handle("/device/registered") { call ->
            answer(0, "success", JSONObject().put("registered", uids.containsKey(call.json.optString("vid"))))
        }
    }
}
