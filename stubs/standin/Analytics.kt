// Stand-in server's analytics endpoint: keeps every log it receives.
package standin

import org.json.JSONArray
import org.json.JSONObject

object Analytics {
    /** The logs received, oldest first. */
    val logs: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    fun install() {
        logs.clear()
        StandInServer.handle("/v1/recv") { call ->
            val batch = runCatching { JSONArray(call.body) }.getOrNull()
                ?: return@handle StandInServer.fail(-1, "the body is not a JSON array")
            for (i in 0 until batch.length()) batch.optJSONObject(i)?.let { logs.add(it) }
            StandInServer.ok()
        }
    }
}
