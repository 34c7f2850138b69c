package com.galvivo.social

import android.os.Build
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Platform
import org.json.JSONObject

/** The data the hub's pages read from the app (sent as their `cookies`): the game, the device and the player. */
object HiveGraph {
    /** The default data as JSON text, built at each read from the current configuration and account. */
    @get:JvmName("defaultData")
    val defaultData: String
        get() {
            val account = HiveLifecycle.account
            return JSONObject()
                .put("appid", Configuration.appId)
                .put("server_id", Configuration.serverId)
                .put("zone", Configuration.zone.value)
                .put("game_language", Configuration.gameLanguage)
                .put("country", Configuration.hiveCountry)
                .put("sdk_version", Configuration.sdkVersion)
                .put("os", Platform.platform)
                .put("os_version", Build.VERSION.RELEASE ?: "")
                .put("device_model", Build.MODEL ?: "")
                .put("did", account.did ?: "")
                .put("vid", account.vid ?: "")
                .put("uid", Property.INSTANCE.getValue(SocialKeys.UID) ?: "")
                .toString()
        }

    /** The same, in the function form. */
    fun getDefaultData(): String = defaultData
}
