// Stand-in server's provision endpoints: the game's metadata, and remote logging (on only for the devices a test marks).
package standin

import org.json.JSONObject

object Provision {
    /** The game's metadata, as set on the provision server; a test may change it. */
    val metaData: JSONObject = JSONObject()

    /** The devices (dids) whose log lines the server wants; a test marks them. */
    val remoteLogging: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun install() {
        metaData.keys().asSequence().toList().forEach { metaData.remove(it) }
        metaData.put("notice_url", "https://example.invalid/notice").put("event_on", "true")
        remoteLogging.clear()
        StandInServer.handle("/configuration/verifyRemoteLogging") { call ->
            if (call.json.optString("did").isEmpty()) StandInServer.fail(-2, "did is missing")
            else StandInServer.ok(JSONObject().put("data", JSONObject().put("remote_logging", call.json.optString("did") in remoteLogging)))
        }
        StandInServer.handle("/provision/metadata-init-interaction") { call ->
            if (call.json.optString("appid").isEmpty()) StandInServer.fail(-2, "appid is missing")
            else StandInServer.ok(JSONObject().put("data", JSONObject(metaData.toString())))
        }
    }
}
