package com.galvivo.analytics

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues the SDK's analytics logs and sends them to the analytics server: at most [analyticsSendLimit] logs a
 * request, at most [analyticsQueueLimit] kept (the oldest dropped), sent when the queue reaches the send limit, and
 * otherwise every [analyticsSendCycleSeconds] by themselves.
 */
object AnalyticsImpl {
    var analyticsSendLimit: Int = 5
    var analyticsQueueLimit: Int = 50
    /**
     * Seconds, compared in milliseconds: 10f means 10 000 ms since the last send.
     */
    var analyticsSendCycleSeconds: Float = 10f

    enum class FunnelsTrack(val value: String) {
        SELECT_SERVER("select_server"),
    }

    private val queue = ArrayDeque<JSONObject>()
    /**
     * Zero makes the first cycle count as over, so the first log is sent at once.
     */
    private var lastSentAt = 0L

    /** The step of the user's entry into the game. */
    fun sendUserEntryFunnelsLogs(track: FunnelsTrack) {
        sendAnalyticsLog(JSONObject().apply {
            put("category", "hive_user_entry_funnels")
            put("funnelTrack", track.value)
            put("serverId", Configuration.serverId)
        })
    }

    /** The server the signed-in player chose. */
    fun sendLoginServerSelectLog() {
        sendAnalyticsLog(JSONObject().apply {
            put("category", "hive_login_server_select_log")
            put("vid", HiveLifecycle.account.vid)
            put("serverId", Configuration.serverId)
        })
    }

    /** A purchase's revenue, as the IAP modules report it. */
    class AnalyticsRevenue {
        var amountMicros: Long = 0
        var currency: String? = null
        var description: String? = null
        var price: String? = null
        var formattedString: String? = null
        var itemCount: Int = 0
        var pid: String? = null
        var title: String? = null
        var refId: String? = null
    }

    /** Logs a purchase's revenue for the signed-in player. */
    fun sendRevenueEvent(revenue: AnalyticsRevenue) {
        sendAnalyticsLog(JSONObject().apply {
            put("category", "hive_revenue_log")
            put("vid", HiveLifecycle.account.vid)
            put("serverId", Configuration.serverId)
            put("amountMicros", revenue.amountMicros)
            put("currency", revenue.currency)
            put("description", revenue.description)
            put("price", revenue.price)
            put("formattedString", revenue.formattedString)
            put("itemCount", revenue.itemCount)
            put("pid", revenue.pid)
            put("title", revenue.title)
            put("refId", revenue.refId)
        })
    }

    fun sendAnalyticsLog(log: JSONObject) {
        // appId and logTime are stamped when a log is queued, not when it is sent.
        synchronized(this) {
            log.put("appId", Configuration.appId)
            log.put("logTime", System.currentTimeMillis())
            queue.addLast(log)
            // Only the newest analyticsQueueLimit logs are kept; with a limit of 50, the 51st log
            // drops the oldest.
            while (queue.size > analyticsQueueLimit) queue.removeFirst()
            // Logs wait unless the queue has reached the send limit or the cycle is over.
            // scheduleSend takes this same lock again, which a JVM monitor allows.
            if (queue.size < analyticsSendLimit && !isCycleOver()) return scheduleSend()
        }
        // The send runs outside this lock; send takes the lock itself only to take the batch.
        send()
    }

    /**
     * This allows at most one delayed send to be waiting at a time.
     */
    private var sendScheduled = false

    /**
     * For example, if the last send was at 1 000 ms with a 10 s cycle, the cycle is over from 11
     * 000 ms.
     */
    private fun isCycleOver() = System.currentTimeMillis() - lastSentAt >= analyticsSendCycleSeconds * 1000

    /** Queued logs go out by themselves once the send cycle since the last send is over. */
    private fun scheduleSend() {
        val wait = synchronized(this) {
            // With a timer already waiting or nothing queued, no new timer is started.
            if (sendScheduled || queue.isEmpty()) return
            sendScheduled = true
            // For example, sent at 1 000 ms, now 4 000 ms, cycle 10 s gives a wait of 7 000 ms. A
            // zero or negative wait makes delay return at once.
            lastSentAt + (analyticsSendCycleSeconds * 1000).toLong() - System.currentTimeMillis()
        }
        CoroutineScope(Dispatchers.Default).launch {
            delay(wait)
            // The flag is cleared first so the scheduleSend below can start the next timer.
            synchronized(this@AnalyticsImpl) { sendScheduled = false }
            if (isCycleOver()) send()
            // The timer starts again while logs remain and stops once the queue is empty.
            scheduleSend()
        }
    }

    private fun send() {
        val batch = synchronized(this) {
            if (queue.isEmpty()) return
            // The cycle restarts when a batch is taken, not when the server answers.
            lastSentAt = System.currentTimeMillis()
            // Oldest first, at most analyticsSendLimit: with 12 queued and a limit of 5, 5 go and
            // 7 stay.
            JSONArray().also { arr -> repeat(minOf(analyticsSendLimit, queue.size)) { arr.put(queue.removeFirst()) } }
        }
        LoggerImpl.dL("[Analytics] send ${batch.length()} logs")
        // The batch has already left the queue, and it is not put back here whatever the request's
        // result.
        AnalyticsNetwork.send(batch)
    }
}
