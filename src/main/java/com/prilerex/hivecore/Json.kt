package com.prilerex.hivecore

import org.json.JSONObject

/** Puts the key's default value. */
fun JSONObject.put(key: HiveKeys): JSONObject = put(key.value, key.defaultValue())

/** Puts the value under the key's name; a null value is sent as JSON null. */
fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject = put(key.value, value ?: JSONObject.NULL)

/**
 * The extension put above compiles to the same JVM signature, so this one needs another name.
 */
@JvmName("putTo")
fun put(json: JSONObject, key: HiveKeys, value: Any?): JSONObject = json.put(key, value)

/** Adds the common envelope every server reads (the game, its server, the SDK and the device). */
fun JSONObject.putCI(): JSONObject = apply {
    // Values are read at call time; anything not yet configured goes out as "".
    put(HiveKeys.KEY_appid, Configuration.appId)
    put(HiveKeys.KEY_server_id, Configuration.serverId)
    put(HiveKeys.KEY_os, Platform.platform)
    put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
    put(HiveKeys.KEY_api_version, Configuration.sdkVersion)
}
