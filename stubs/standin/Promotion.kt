// Stand-in server's promotion endpoints: the promotion list (init, banners included) from the pages it keeps, the
// promotion pages themselves as plain HTML, the exit popup's more-games offer, the review question with each
// player's answer, and the logs of clicks and video promotions.
package standin

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object Promotion {
    /** One promotion page the server lists: its kind ("news", "notice", "spot", "banner"), id and look. */
    class Page(val type: String, val pid: Int, val style: String, val title: String, val link: String = "",
               val appearance: String? = null, val image: String? = null) {
        fun toJSON(): JSONObject = JSONObject().put("type", type).put("pid", pid).put("style", style).apply {
            if (appearance != null) put("appearance", JSONObject().put("type", appearance))
            if (image != null) {
                put("web_banner", JSONObject().put("use", 0))
                put("banner_detail", JSONObject().put("image", image).put("link", link))
            }
        }
    }

    /** The pages listed, in order; a test may change them. */
    val pages: MutableList<Page> = java.util.Collections.synchronizedList(mutableListOf())
    /** Each page served: its post data. */
    val pagesServed: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** Review answers by "player:<id>" or "device:<did>". */
    val reviewAnswers: MutableMap<String, String> = ConcurrentHashMap()
    /** Logs by endpoint path (more-games clicks, video ends and closes, image banner opens and clicks). */
    val logs: MutableMap<String, MutableList<JSONObject>> = ConcurrentHashMap()

    private fun log(path: String, json: JSONObject) {
        logs.getOrPut(path) { java.util.Collections.synchronizedList(mutableListOf()) }.add(json)
    }

    private fun html(title: String, body: String) = StandInServer.Reply(
        body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>",
        contentType = "text/html; charset=utf-8")

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun install() {
        pages.clear()
        pagesServed.clear()
        reviewAnswers.clear()
        logs.clear()
        pages.add(Page("news", 1, "frame", "Season 3 starts today"))
        pages.add(Page("banner", 11, "banner", "Double rewards weekend", "https://store.example.com/games/11"))
        pages.add(Page("banner", 12, "banner", "New hero: Aria", "https://store.example.com/games/12"))

        StandInServer.handle("/api/init") { call ->
            if (call.json.optString("appid").isBlank()) return@handle StandInServer.fail(-1, "appid is missing")
            val listed = pages.toList()
            StandInServer.ok(JSONObject().put("count", listed.size)
                .put("webview", JSONArray(listed.map { it.toJSON() }))
                .put("image_list", JSONArray(listed.mapNotNull { it.image })))
        }
        for ((path, type) in listOf("/news" to "news", "/news/notice" to "notice", "/news/soit" to "spot", "/news/banner" to "banner")) {
            StandInServer.handle(path) { call ->
                val pid = call.json.optInt("pid", -1)
                val page = pages.firstOrNull { it.type == type && it.pid == pid }
                    ?: return@handle StandInServer.Reply(404, "no $type page $pid", "text/plain")
                pagesServed.add(call.json)
                val target = if (page.link.isBlank()) "" else "<p><a href=\"${escape(page.link)}\">${escape(page.title)}</a></p>"
                val force = if (call.json.optString("forced") == "off") "<p><a href=\"promotion://force\">Don't show again today</a></p>" else ""
                html(page.title, "<h1>${escape(page.title)}</h1>$target$force<p><a href=\"promotion://close\">Close</a></p>")
            }
        }
        StandInServer.handle("/api/moregames") { call ->
            val korean = call.json.optString("game_language") == "ko"
            val label = if (korean) JSONObject().put("msg", "게임을 종료하시겠습니까?").put("cancel", "취소").put("close", "종료").put("more", "더 많은 게임")
            else JSONObject().put("msg", "Do you want to quit the game?").put("cancel", "Cancel").put("close", "Quit").put("more", "More games")
            StandInServer.ok(JSONObject().put("url", "https://store.example.com/developer?app=${call.json.optString("appid")}").put("label", label))
        }
        StandInServer.handle("/api/review") { call ->
            val key = Push.key(call.json) ?: return@handle StandInServer.fail(-1, "player_id or did is missing")
            // Once the player has rated the game or declined, the server stops asking; "next" asks again later.
            val answer = reviewAnswers[key]
            if (answer == "ok" || answer == "no") return@handle StandInServer.ok(JSONObject().put("state", 0))
            StandInServer.ok(JSONObject().put("state", 1)
                .put("url", "market://details?id=${call.json.optString("appid")}")
                .put("label", JSONObject().put("title", "Enjoying the game?").put("msg", "Please rate it in the store.")
                    .put("ok", "Rate now").put("no", "No, thanks").put("next", "Later")))
        }
        StandInServer.handle("/api/review/click") { call ->
            val key = Push.key(call.json) ?: return@handle StandInServer.fail(-1, "player_id or did is missing")
            val choice = call.json.optString("choice")
            if (choice !in setOf("ok", "no", "next")) return@handle StandInServer.fail(-1, "unknown choice $choice")
            reviewAnswers[key] = choice
            StandInServer.ok()
        }
        for (path in listOf("/api/moregames/click", "/video/end", "/video/close", "/news/log_open/banner_image", "/news/log_click/banner_image")) {
            StandInServer.handle(path) { call ->
                if (!path.startsWith("/api") && !call.json.has("pid")) {
                    return@handle StandInServer.fail(-1, "pid is missing")
                }
                log(path, call.json)
                StandInServer.ok()
            }
        }
    }
}
