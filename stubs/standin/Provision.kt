// Stand-in server's provision endpoints: the game's metadata.
package standin

import org.json.JSONObject

object Provision {
    /** The game's metadata, as set on the provision server; a test may change it. */
    val metaData: JSONObject = JSONObject()

    fun install() {
        metaData.keys().asSequence().toList().forEach { metaData.remove(it) }
        metaData.put("notice_url", "https://example.invalid/notice").put("event_on", "true")
        StandInServer.handle("/provision/metadata-init-interaction") { call ->
            if (call.json.optString("appid").isEmpty()) StandInServer.fail(-2, "appid is missing")
            else StandInServer.ok(JSONObject().put("data", JSONObject(metaData.toString())))
        }
    }
}
