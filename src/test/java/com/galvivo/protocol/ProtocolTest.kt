/*
 * Checks the protocol layer against StandInServer: cached and reloaded metadata, how server
 * failures become ResultAPI codes, the analytics logs that choosing a server sends, remote logging
 * the server switches on for a device, and how UrlManager builds and mirrors URLs. Each test makes
 * a public SDK call, runs the main looper with awaitMain until a callback or server record
 * appears, then checks what StandInServer, standin.Analytics or standin.Provision recorded.
 */
package com.galvivo.protocol

import com.galvivo.Configuration
import com.galvivo.HiveTest
import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.StandInServer

class ProtocolTest : HiveTest() {
    /**
     * Makes the listener-based getMetaData blocking: the callback stores the pair, and awaitMain
     * waits on exactly that, so answer is set once it returns.
     */
    private fun metaData(key: String, forceReload: Boolean): Pair<ResultAPI, String> {
        var answer: Pair<ResultAPI, String>? = null
        Configuration.getMetaData(key, forceReload, object : Configuration.GetMetaDataListener {
            override fun onGetMetaData(result: ResultAPI, value: String) { answer = result to value }
        })
        awaitMain { answer != null }
        return answer!!
    }

    /**
     * Counts the server's metadata requests, which tells a network fetch from a cache hit.
     */
    private fun metaDataCalls() = StandInServer.calls.count { it.path == "/provision/metadata-init-interaction" }

    @Test
    fun `metadata comes from the server once, then from the cache, and again with forceReload`() {
        // forceReload sends the first read to the server, whose value for event_on starts as
        // "true".
        val first = metaData("event_on", true)
        assertTrue(first.first.isSuccess)
        assertEquals("true", first.second)
        // The server value changes, but a read without forceReload still answers the cached
        // "true".
        standin.Provision.metaData.put("event_on", "false")
        assertEquals("true", metaData("event_on", false).second)
        // A key missing from the cache answers an empty string without a new fetch, so the count
        // stays at 1.
        assertEquals("", metaData("no_such_key", false).second)
        assertEquals(1, metaDataCalls())
        // forceReload fetches again, picking up "false" and making the second call.
        assertEquals("false", metaData("event_on", true).second)
        assertEquals(2, metaDataCalls())
    }

    @Test
    fun `a failing server reaches the caller as a failed result`() {
        // An HTTP 500 reply reaches the caller as ResultAPI.NETWORK.
        StandInServer.handle("/provision/metadata-init-interaction") { StandInServer.Reply(500, "down", "text/plain") }
        val httpError = metaData("event_on", true)
        assertFalse(httpError.first.isSuccess)
        assertEquals(ResultAPI.NETWORK, httpError.first.errorCode)
        // A 200 reply that isn't JSON is RESPONSE_FAIL, with an empty value.
        StandInServer.handle("/provision/metadata-init-interaction") { StandInServer.Reply(200, "<html>not json</html>", "text/html") }
        val notJson = metaData("event_on", true)
        assertEquals(ResultAPI.RESPONSE_FAIL, notJson.first.errorCode)
        assertEquals("", notJson.second)
    }

    @Test
    fun `choosing a server after setup sends the funnel and server-select logs`() {
        // A limit of 1 lets each log leave without waiting out the send cycle, unlike the next
        // test.
        ConfigurationImpl.analyticsSendLimit = 1
        HiveLifecycle.onSetupFinished(JSONObject(), null, "did-1")
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "2002" }
        Configuration.serverId = "KR"
        awaitMain { standin.Analytics.logs.size >= 2 }
        val funnel = standin.Analytics.logs.first { it.optString("category") == "hive_user_entry_funnels" }
        assertEquals("select_server", funnel.optString("funnelTrack"))
        assertEquals("KR", funnel.optString("serverId"))
        val select = standin.Analytics.logs.first { it.optString("category") == "hive_login_server_select_log" }
        assertEquals("2002", select.optString("vid"))
    }

    @Test
    fun `a queued analytics log goes out by itself once the send cycle is over`() {
        // With a limit of 5, the two logs queued below never reach it; only the 1-second cycle can
        // send them.
        ConfigurationImpl.analyticsSendLimit = 5
        ConfigurationImpl.analyticsSendCycleSeconds = 1f
        try {
            HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "2003" }
            Configuration.serverId = "KR"
            Configuration.serverId = "JP"
            awaitMain { standin.Analytics.logs.any { it.optString("serverId") == "JP" } }
        } finally {
            // Puts back the 10-second cycle so later tests see no timer-driven sends.
            ConfigurationImpl.analyticsSendCycleSeconds = 10f
        }
    }

    @Test
    fun `after setup, remote logging comes on for a device the server marks, and the game's log lines reach the server`() {
        ConfigurationImpl.analyticsSendLimit = 1
        try {
            // The first setup makes the server check this device id, which isn't listed yet, so
            // the next line is not sent.
            val did = authSetup()!!
            awaitMain { StandInServer.calls.any { it.path == "/configuration/verifyRemoteLogging" } }
            Logger.log("line before")
            // Once the device is listed, a second setup's check turns remote logging on.
            standin.Provision.remoteLogging.add(did)
            authSetup()
            awaitMain { RemoteLoggerV2.isEnableRemoteLogging }
            Logger.log("line after")
            awaitMain { standin.Analytics.logs.any { it.optString("message").startsWith("line after") } }
            assertFalse(standin.Analytics.logs.any { it.optString("message").startsWith("line before") })
        } finally {
            // The flag is global, so it is reset for the tests that follow.
            RemoteLoggerV2.isEnableRemoteLogging = false
        }
    }

    @Test
    fun `every zone resolves to the stand-in server, and a mirror replaces a URL's host and path`() {
        val address = "http://" + System.getProperty("hive.stub.server")
        // zone is global; it is saved here and restored in finally.
        val zone = com.prilerex.hivecore.Configuration.zone
        try {
            for (z in ZoneType.values()) {
                com.prilerex.hivecore.Configuration.zone = z
                assertEquals("$address/auth/signin", UrlManager.AuthV4.signIn)
            }
        } finally {
            com.prilerex.hivecore.Configuration.zone = zone
        }
        UrlManager.setMirrorUrl(JSONObject().put("a.example/api/banner", "mirror.example/banner"))
        assertEquals("https://mirror.example/banner", UrlManager.getMirrorUrl("https://a.example/api/banner"))
        assertNull(UrlManager.getMirrorUrl("https://b.example/api/banner"))
    }
}
