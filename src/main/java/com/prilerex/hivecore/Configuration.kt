/*
 * A process-wide object of mutable settings, each with a default (REAL zone, company index 1, 10 s
 * connect and 15 s read timeouts), that keeps whatever value was written last. Nothing here is
 * synchronized. The JvmName annotations let Java callers read zone and serverId both as
 * zone()/serverId() and as getZone()/getServerId(). Keys handed over by the game go by fixed names
 * into one shared map.
 */
package com.prilerex.hivecore

import org.json.JSONObject

/**
 * The core's settings: the game's zone, app id, server id, timeouts and the keys the game hands over. The SDK's
 * ConfigurationImpl reads and writes them here.
 */
object Configuration {
    /**
     * value is the lowercase string form of each zone.
     */
    enum class ZoneType(val value: String) {
        REAL("real"),
        SANDBOX("sandbox"),
        TEST("test"),
        DEV("dev"),
    }

    /** The game's languages, as ISO 639 codes (Chinese with its script). */
    enum class HIVELanguage(val value: String) {
        HIVELanguageDE("de"), HIVELanguageEN("en"), HIVELanguageES("es"), HIVELanguageFR("fr"),
        HIVELanguageID("id"), HIVELanguageIT("it"), HIVELanguageJA("ja"), HIVELanguageKO("ko"),
        HIVELanguagePT("pt"), HIVELanguageRU("ru"), HIVELanguageTH("th"), HIVELanguageTR("tr"),
        HIVELanguageVI("vi"), HIVELanguageZHS("zh-hans"), HIVELanguageZHT("zh-hant"), HIVELanguageAR("ar"),
    }

    var sdkVersion: String = ""
        private set

    /**
     * The property's setter is private, so outside this object sdkVersion changes only through
     * this call.
     */
    fun setSdkVersion(version: String) {
        sdkVersion = version
    }

    var appId: String = ""

    /**
     * Renaming the generated getter to zone() frees the JVM name getZone for the explicit function
     * below; without it the two would clash as one platform declaration.
     */
    @get:JvmName("zone")
    var zone: ZoneType = ZoneType.REAL

    fun getZone(): ZoneType = zone

    /**
     * Same rename as for zone, so getServerId below does not clash with the property's getter.
     */
    @get:JvmName("serverId")
    var serverId: String = ""

    fun getServerId(): String = serverId

    var ageGateU13: Boolean = false
    var company: String = "C2S"
    var companyIndex: Int = 1
    /**
     * Both timeouts are in seconds, not milliseconds.
     */
    var connectTimeoutSeconds: Int = 10
    var readTimeoutSeconds: Int = 15
    var hiveCountry: String = ""
    var timezone: JSONObject = JSONObject()
    var gameLanguage: String = ""
    var hiveCertificationKey: String = ""
    var metaData: JSONObject? = null
    var mirrorUrl: String? = null
    var chinaMarketVivoAppId: String = ""
    var chinaMarketVivoOpenId: String = ""

    /** The keys a game hands over with `Configuration.setConfigurations`, by name. */
    val keys: MutableMap<String, String> = mutableMapOf()

    /**
     * Each setter writes one fixed name; calling it again replaces the earlier value.
     */
    fun setGoogleServerClientId(value: String) { keys["googleServerClientId"] = value }
    fun setWechatSecret(value: String) { keys["wechatSecret"] = value }
    fun setWechatPaymentKey(value: String) { keys["wechatPaymentKey"] = value }
    fun setAdjustKey(value: String) { keys["adjustKey"] = value }
    fun setAdjustSecretId(value: String) { keys["adjustSecretId"] = value }
    fun setAdjustInfo1(value: String) { keys["adjustInfo1"] = value }
    fun setAdjustInfo2(value: String) { keys["adjustInfo2"] = value }
    fun setAdjustInfo3(value: String) { keys["adjustInfo3"] = value }
    fun setAdjustInfo4(value: String) { keys["adjustInfo4"] = value }
    fun setSingularKey(value: String) { keys["singularKey"] = value }
    fun setAppsflyerKey(value: String) { keys["appsflyerKey"] = value }
}
