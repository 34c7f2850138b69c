/*
 * Gives the game one place to read and set the SDK's settings: every property and call here
 * forwards to ConfigurationImpl, so this object keeps no setting of its own except the game's
 * context. The setters for the age gate, appId, zone and serverId, like setGameLanguage,
 * setConfigurations and getMetaData, first write an apiCalledLog entry; the other setters store
 * their value without logging. Setting context to an Activity also records it in HiveActivity,
 * which other modules read to open their screens.
 */
package com.galvivo

import android.app.Activity
import android.content.Context
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleConst
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider

/**
 * The game's entry for the SDK's settings. Each call hands the work to ConfigurationImpl, which reads
 * res/raw/hive_config.xml on first use; a value set here wins over the file.
 */
object Configuration {
    val TAG: String = Configuration::class.java.simpleName

    private var gameContext: Context? = null

    /**
     * The game's context, set in its Activity's onCreate before the first SDK call. Until then the application
     * context that Android handed to the SDK's provider stands in.
     */
    var context: Context
        get() = gameContext ?: HiveCoreInitProvider.initContext
        set(value) {
            gameContext = value
            // Recording the Activity here lets calls such as Auth.showLoginCenter, which read
            // HiveActivity.recentActivity, work before any lifecycle callback has reported an
            // activity; that getter throws IllegalStateException while none is set. An application
            // context leaves the recent activity as it was.
            if (value is Activity) HiveActivity.recentActivity = value
        }

    fun getAgeGateU13(): Boolean = ConfigurationImpl.ageGateU13

    fun setAgeGateU13(ageGateU13: Boolean) {
        LoggerImpl.apiCalledLog(TAG, "ageGateU13 = $ageGateU13")
        ConfigurationImpl.ageGateU13 = ageGateU13
    }

    /**
     * GameActivity reads appId, zone and serverId right after it assigns context, before any other
     * SDK call, and prints what comes back.
     */
    var appId: String
        get() = ConfigurationImpl.appId
        set(value) { LoggerImpl.apiCalledLog(TAG, "appId = $value"); ConfigurationImpl.appId = value }

    var zone: ZoneType
        get() = ConfigurationImpl.zone
        set(value) { LoggerImpl.apiCalledLog(TAG, "zone = $value"); ConfigurationImpl.zone = value }

    var serverId: String
        get() = ConfigurationImpl.serverId
        set(value) { LoggerImpl.apiCalledLog(TAG, "serverId = $value"); ConfigurationImpl.serverId = value }

    var useLog: Boolean
        get() = ConfigurationImpl.useLog
        set(value) { ConfigurationImpl.useLog = value }

    var company: String
        get() = ConfigurationImpl.company
        set(value) { ConfigurationImpl.company = value }

    var httpConnectTimeout: Int
        get() = ConfigurationImpl.httpConnectTimeout
        set(value) { ConfigurationImpl.httpConnectTimeout = value }

    var httpReadTimeout: Int
        get() = ConfigurationImpl.httpReadTimeout
        set(value) { ConfigurationImpl.httpReadTimeout = value }

    var hiveCountry: String
        get() = ConfigurationImpl.hiveCountry
        set(value) { ConfigurationImpl.hiveCountry = value }

    var hiveOrientation: com.galvivo.ui.Configuration.HiveOrientation
        get() = ConfigurationImpl.hiveOrientation
        set(value) { ConfigurationImpl.hiveOrientation = value }

    var hiveTheme: com.galvivo.ui.Configuration.HiveTheme
        get() = ConfigurationImpl.hiveTheme
        set(value) { ConfigurationImpl.hiveTheme = value }

    var hivePermissionViewOn: Boolean
        get() = ConfigurationImpl.hivePermissionViewOn
        set(value) { ConfigurationImpl.hivePermissionViewOn = value }

    /**
     * Read-only here; the language is changed through setGameLanguage, which passes false as the
     * second argument of ConfigurationImpl.setHiveLanguage.
     */
    val hiveLanguage: String
        get() = ConfigurationImpl.hiveLanguage

    fun setGameLanguage(language: String) {
        LoggerImpl.apiCalledLog(TAG, "language = $language")
        ConfigurationImpl.setHiveLanguage(language, false)
    }

    val referenceSDKVersion: String
        get() = ConfigurationImpl.getReferenceSDKVersion()

    fun getModuleVersion(moduleVersion: ModuleConst.ModuleVersion): String = ConfigurationImpl.getModuleVersion(moduleVersion)

    fun setConfigurations(configType: HiveConfigType, value: String) {
        // Only the key's name is logged. The value, such as a secret or an app key, stays out of
        // the log.
        LoggerImpl.apiCalledLog(TAG, "configType = $configType")
        ConfigurationImpl.setConfigurations(configType, value)
    }

    /**
     * The value arrives later through the listener, together with a ResultAPI. The example game
     * prints both, as "metadata notice_url=<value> (<result>)".
     */
    fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        LoggerImpl.apiCalledLog(TAG, "key = $key, forceReload = $forceReload")
        ConfigurationImpl.getMetaData(key, forceReload, listener)
    }

    fun toMap(): Map<String, Any?> = ConfigurationImpl.toMap()

    fun migrateSdkv1PropData(): Boolean = ConfigurationImpl.migrateSdkv1PropData()

    interface GetMetaDataListener {
        fun onGetMetaData(result: ResultAPI, value: String)
    }

    enum class HIVEPermissionType(val value: String) {
        SDWRITE("SDWRITE"),
    }

    /**
     * Keys accepted by setConfigurations, each paired with a string value. The constant names are
     * used as they stand.
     */
    enum class HiveConfigType {
        googleServerClientId,
        wechatSecret,
        wechatPaymentKey,
        adjustKey,
        adjustSecretId,
        adjustInfo1,
        adjustInfo2,
        adjustInfo3,
        adjustInfo4,
        singularKey,
        appsflyerKey,
    }
}
