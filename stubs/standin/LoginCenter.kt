// Stand-in for the v1 login center's web page (UrlManager.LoginCenter.login), which cannot be reached here: a plain
// HTML page, posted the device's did, whose link opens the scheme that returns the device's vid (c2s://logincenter,
// or the game's own scheme when the post names one). It issues one vid per did and keeps them in memory.
package standin

import org.json.JSONObject

object LoginCenter {
    /** The vids issued: did to vid. */
    val vids: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    private var nextVid = 0L

    fun install() {
        vids.clear()
        nextVid = 30_000_000L
        StandInServer.handle("/api/login") { call ->
            val did = call.json.optString("did")
            if (call.json.optString("appid").isEmpty() || did.isBlank()) {
                return@handle StandInServer.Reply(400, "<html><body><p>appid and did are required</p></body></html>", "text/html")
            }
            val vid = vids.getOrPut(did) { synchronized(this) { (++nextVid).toString() } }
            val scheme = call.json.optString("return_scheme")
            val host = call.json.optString("return_host")
            val link = if (scheme.isNotBlank() && host.isNotBlank()) "$scheme://$host?vid=$vid" else "c2s://logincenter?vid=$vid"
            StandInServer.Reply(body = "<html><body><h1>Login center</h1><a id=\"select\" href=\"$link\">Continue as $vid</a></body></html>",
                contentType = "text/html")
        }
    }
}
