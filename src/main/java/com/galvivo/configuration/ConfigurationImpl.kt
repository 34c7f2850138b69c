/*
 * Holds the SDK's process-wide settings in one singleton. It loads defaults from the raw resource
 * hive_config and lets callers override them through setters or a JSON argument object. Most
 * values live in GCPConfig, the UI configuration, Logger or AnalyticsImpl and are reached through
 * private backing properties, while the rest are fields here. Every public setter flags its key in
 * mapChangedByAPI, and parseXmlConfigurationFile applies only unflagged keys, so a value set
 * through the API survives later file parses. The object's init seeds the flags and parses the
 * file on first access, so Configuration.context must already be set by then.
 */
package com.galvivo.configuration

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log

import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.com2us.module.activeuser.ActiveUserProperties
import com.com2us.module.manager.ModuleDataProperties
import com.com2us.module.push.PropertyUtil
import com.facebook.FacebookSdk
import com.prilerex.hivecore.Configuration as GCPConfig
import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.galvivo.Configuration
import com.galvivo.Configuration.GetMetaDataListener
import com.galvivo.Configuration.HIVEPermissionType
import com.galvivo.Configuration.HiveConfigType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.permission.PermissionImpl
import com.galvivo.push.PushKeys
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Configuration.HiveOrientation
import com.galvivo.ui.Configuration.HiveTheme
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object ConfigurationImpl {

    /**
     * Builds a report of third-party SDK versions as newline-terminated "Name SDK = version"
     * lines. The order is Facebook, Google Play services, Singular, Adjust, AppsFlyer. Each SDK
     * after Facebook is guarded on its own, so one that fails is simply left out and the others
     * still appear.
     */
    fun getReferenceSDKVersion(): String {
        var versionStr = ""

        val facebookVersion = FacebookSdk.getSdkVersion()
        // The Facebook line is added only when getSdkVersion returns a non-null value.
        facebookVersion?.let {
            versionStr += "Facebook SDK = $facebookVersion\n"
        }

        // Google Play Service
        var gmsVersion = -1
        // The Play services version comes from the app manifest meta-data. A missing key gives 0
        // from Bundle.getInt, and a missing bundle keeps the initial -1; both are below 1, so no
        // line is written. Any exception, such as one from an unset context, is swallowed and the
        // report continues.
        try {
            val context = Configuration.context
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            if (applicationInfo.metaData != null) {
                gmsVersion = applicationInfo.metaData.getInt("com.google.android.gms.version")
                if (gmsVersion > 0)
                    versionStr += "Google Play Service SDK = $gmsVersion\n"
            }
        } catch (e: Exception) {
        }

        // Singular
        runCatching {
            // This entry is a fixed string rather than a library query, so it always appears in
            // the report.
            versionStr += "Singular SDK = 9.6.0\n"
        }

        // Adjust
        runCatching {
            // runCatching catches every Throwable, including the NoClassDefFoundError thrown when
            // the Adjust classes are absent at runtime. In that case only this line is dropped.
            versionStr += "Adjust SDK = ${Adjust.getSdkVersion()}\n"
        }

        // Appsflyer
        runCatching {
            // Same pattern as Adjust: a throw from getInstance or getSdkVersion drops only the
            // AppsFlyer line.
            versionStr += "Appsflyer SDK = ${AppsFlyerLib.getInstance().getSdkVersion()}\n"
        }
        return versionStr
    }

    /**
     * Reports whether a class with the given fully qualified name can be loaded; Class.forName
     * also initializes the class when found. ClassNotFoundException and any other Exception become
     * false, while linkage Errors are not Exceptions and propagate to the caller.
     */
    private fun findClassForName(name: String) = try {
        Class.forName(name)
        true
    } catch (e: Exception){
        false
    }

    /**
     * Key strings used in the hive_config properties and in toMap, which also serve as the key set
     * of mapChangedByAPI. TRACKER is only the inner element name under trackers. GAME_LANGUAGE can
     * be flagged but is never read from the file.
     */
    private enum class ConfigKeys(val value: String) {
        APP_ID("appId"),
        ZONE("zone"),
        USE_LOG("useLog"),
        AGE_GATE_U13("ageGateU13"),
        SERVER_ID("_serverId"), //this is "_serverId"
        PERMISSIONS("permissions"),
        COMPANY("company"),
        COMPANY_INDEX("companyIndex"),
        HIVE_ORIENTATION("hiveOrientation"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        TRACKERS("trackers"),
        TRACKER("tracker"),
        FACEBOOK_PERMISSIONS("facebookPermissions"),
        QQAPP_ID("qqAppId"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        SYSTEM_UI("systemUI"),
        HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn"),
        GAME_LANGUAGE("gameLanguage"),
        EXIT_EVENT_ENABLED("exitEventEnabled")
    }

    /**
     * Per-key record of whether a public setter, directly or through parseArgConfigurationData,
     * has set the value. The parser compares entries with == false, so a key missing from this map
     * (null) would also be skipped. resetTableForChangedValueByAPI prevents that by seeding every
     * key with false.
     */
    private val mapChangedByAPI = mutableMapOf<String,Boolean>()
    /**
     * The "properties" object from the last hive_config parse that got that far. It stays empty
     * until then, in which case providersFromHiveConfig builds every entry from fields.
     */
    private var hiveConfigProperties : JSONObject = JSONObject()

    /**
     * Clears all override flags and inserts one false entry per ConfigKeys value, so the next file
     * parse may apply every key. init calls it before the first parse.
     */
    private fun resetTableForChangedValueByAPI() {

        mapChangedByAPI.clear()
        ConfigKeys.values().forEach {
            mapChangedByAPI[it.value] = false
        }
    }

    /**
     * Evaluated once, on the first getProviderFromHiveConfig call. Field or file changes made
     * after that moment never reach the cached object.
     */
    private val hiveConfigProviders : JSONObject by lazy {
        providersFromHiveConfig
    }

    var peppermintInitAppId = ""
    val peppermintNativeVersion = "Hub v.2.8.0"

    /**
     * Raw access to the app id kept in GCPConfig. The parser writes through this private form so
     * the key is not flagged, while the public appId below flags it. The same private/public
     * pairing recurs for most settings that follow.
     */
    private var _appId : String
        get() = GCPConfig.appId
        set(value) { GCPConfig.appId = value }
    /**
     * Assigning here flags APP_ID, so a later hive_config parse keeps this value instead of the
     * file's.
     */
    var appId : String
        get() = _appId
        set(value) {
            _appId = value
            mapChangedByAPI[ConfigKeys.APP_ID.value] = true
        }

    private var _zone : ZoneType
        get() = GCPConfig.zone
        set(value) { GCPConfig.zone = value }
    /**
     * Zone is stored in GCPConfig; parseArgConfigurationData sets it through this setter from its
     * useSandbox flag.
     */
    var zone : ZoneType
        get() = _zone
        set(value) {
            _zone = value
            mapChangedByAPI[ConfigKeys.ZONE.value] = true
        }

    private var _serverId : String
        get() = GCPConfig.serverId
        set(value) { GCPConfig.serverId = value }
    /**
     * Besides storing and flagging, assigning a server id sends analytics. The SELECT_SERVER
     * funnel is sent once AuthV4 is set up, and a server-select log is sent when the current
     * account has a non-empty vid. The two checks are independent, so one assignment can send
     * both. File parsing writes _serverId and sends neither.
     */
    var serverId : String
        get() = _serverId
        set(value) {
            _serverId = value
            mapChangedByAPI[ConfigKeys.SERVER_ID.value] = true

            if (AuthV4Impl.isSetup()) {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)
            }
            if(HiveLifecycle.account.vid?.isNotEmpty() == true){
                AnalyticsImpl.sendLoginServerSelectLog()
            }
        }

    /**
     * Filled only from the qqAppId key of hive_config. With no public setter its flag is never
     * set, so every file parse may replace it.
     */
    private var _qqAppId = ""
    val QQAppId : String get() = _qqAppId

    private var _vkAppId = ""
    var VKAppId : String
        get() = _vkAppId
        set(value) {
            _vkAppId = value
            mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
        }

    private var _wechatAppId = ""
    var wechatAppId : String
        get() = _wechatAppId
        set(value) {
            _wechatAppId = value
            mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
        }

    private var _wechatAppSecret = ""
    var wechatAppSecret : String
        get() = _wechatAppSecret
        set(value) {
            _wechatAppSecret = value
            mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
        }

    private var _wechatPaymentKey = ""
    var wechatPaymentKey : String
        get() = _wechatPaymentKey
        set(value) {
            _wechatPaymentKey = value
            mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
        }

    private var _googleServerClientId = ""
    var googleServerClientId : String
        get() = _googleServerClientId
        set(value) {
            _googleServerClientId = value
            mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
        }

    /**
     * Provider settings keyed by provider name. If the parsed properties contain a "providers"
     * object, it is returned unchanged. Otherwise the getter assembles a new object on every call,
     * with facebook, google, wechat, qq and vk entries from the current fields plus one entry per
     * tracker, and logs it. Trackers here come from hiveConfigProperties rather than the trackers
     * property, so an array set through the API does not appear.
     */
    val providersFromHiveConfig : JSONObject
        get() {
            var providers = hiveConfigProperties.optJSONObject("providers")
            if(providers == null) {
                providers = JSONObject()
                try {
                    val facebook = JSONObject()
                    // Permissions are nested as permissions.permission, an array of objects each
                    // carrying @name. For ["email"] the entry is
                    // {"permissions":{"permission":[{"@name":"email"}]}}. With null permissions
                    // the facebook entry is an empty object.
                    facebookPermissions?.let {
                        val permission = JSONArray()
                        it.forEach {
                            permission.put(JSONObject().also { obj ->
                                obj.put("@name", it)
                            })
                        }
                        facebook.put("permissions", JSONObject().also {
                            it.put("permission", permission)
                        })
                    }
                    providers.put("facebook", facebook)
                } catch (e: Exception) {}
                try {
                    val google = JSONObject()
                    google.put("@serverClientId", googleServerClientId)
                    providers.put("google", google)
                } catch (e: Exception) {}
                try {
                    val wechat = JSONObject()
                    wechat.put("@id", wechatAppId)
                    wechat.put("@secret", wechatAppSecret)
                    wechat.put("@paymentKey", wechatPaymentKey)
                    providers.put("wechat", wechat)
                } catch (e: Exception) {}
                try {
                    val qq = JSONObject()
                    qq.put("@id", QQAppId)
                    providers.put("qq", qq)
                } catch (e: Exception) {}
                try {
                    val vk = JSONObject()
                    vk.put("@id", VKAppId)
                    providers.put("vk", vk)
                } catch (e: java.lang.Exception) {}
                val trackers : JSONObject? = hiveConfigProperties.optJSONObject("trackers")
                trackers?.let {
                    // The tracker element may be an array or a single object. A single object is
                    // wrapped in a one-element array so the loop below handles both shapes.
                    val arr : JSONArray? = it.optJSONArray("tracker") ?: it.optJSONObject("tracker")?.let { o -> JSONArray().put(o) }
                    arr?.let { j->
                        for (i in 0 until j.length()) {
                                try {
                                    val obj = j.optJSONObject(i)
                                    obj?.let {
                                        try {
                                            // Each tracker is stored under its own @name, so a
                                            // tracker named like a built-in entry, for example
                                            // "google", replaces that entry. A tracker without
                                            // @name makes getString throw and is skipped.
                                            providers.put(
                                                obj.getString("@name"),
                                                obj
                                            )
                                        } catch (e: Exception) {}
                                    }
                                } catch (e: java.lang.Exception) {}
                        }
                    }
                }

                LoggerImpl.iL("getProvidersFromHiveConfig migration : \n"
                        + providers.toString(4))
            }
            return providers
        }


    /**
     * Looks up a provider by name ignoring case, so "Google" matches a "google" key, and returns
     * that object. When nothing matches it logs an error and returns a new empty JSONObject. It
     * reads the lazily cached providers, so the first call fixes the data for the rest of the
     * process.
     */
    fun getProviderFromHiveConfig(providerName : String) : JSONObject {
        val providers = hiveConfigProviders
        try {
            providers.keys().forEach {
                if(it.equals(providerName, true)) {
                    val obj = providers.getJSONObject(it)
                    LoggerImpl.iL("[getProviderFromHiveConfig] - $it : \n" + obj.toString(4))
                    return obj
                }
            }
        } catch (e: Exception) {
        }
        LoggerImpl.e("[getProviderFromHiveConfig] - not exist '$providerName'")
        return JSONObject()
    }

    /**
     * Core logging follows the value only while remote logging is off. Regular logging always
     * follows it.
     */
    private var _useLog : Boolean
        get() = Logger.getLogEnable()
        set(value) {
            if(!RemoteLoggerV2.isEnableRemoteLogging) {
                Logger.setCoreLogEnable(value)
            }
            Logger.setLogEnable(value)
        }

    var useLog : Boolean
        get() {
            return _useLog
        }
        set(value) {
            _useLog = value
            mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
        }

    private var _ageGateU13 : Boolean
        get() = GCPConfig.ageGateU13
        set(value) { GCPConfig.ageGateU13 = value }
    var ageGateU13 : Boolean
        get() = _ageGateU13
        set(value) {
            _ageGateU13 = value
            mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
        }
    /**
     * Returns ageGateU13 unless hwIdsKey is non-blank and present in Android.getHwIds(). In that
     * case the entry is inverted: true gives false, and false or null gives true. For example, key
     * "k" with hwIds {"k": true} yields false whatever ageGateU13 holds.
     */
    fun getAgeGateU13(hwIdsKey: String) : Boolean {
        val hwIds = Android.getHwIds()
        var result = ageGateU13
        if (hwIdsKey.isNotBlank() && hwIds.containsKey(hwIdsKey)) {
            val age = hwIds.get(hwIdsKey)?:false
            result = !age
        }
        return result
    }

    private var _exitEventEnabled = false
    /**
     * Kept only in this object. The file parse default is false.
     */
    var exitEventEnabled : Boolean
        get() = _exitEventEnabled
        set(value) {
            _exitEventEnabled = value
            mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] = true;
        }

    /**
     * Reads the UI flags from Util and reports any negative value as 0, so -1 becomes 0. The
     * setter passes the value to Util unchanged and flags the key.
     */
    var systemUI : Int
        get() {
            var systemUIFlag = Util.getSystemUI()
            if (systemUIFlag < 0) systemUIFlag = 0
            return systemUIFlag
        }
        set(value) {
            Util.setSystemUI(value)
            mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
        }

    /**
     * Values may be Boolean (from hive_config) or the strings "true"/"false" (from
     * parseArgConfigurationData), so readers must accept both forms.
     */
    private var _permissions : Map<HIVEPermissionType,Any> = mutableMapOf()
    fun getPermissions() : Map<HIVEPermissionType,Any> = _permissions
    /**
     * Calling with no argument stores an empty map and still flags the key, so a later file parse
     * will not restore the SDWRITE entry.
     */
    fun setPermissions(value: Map<HIVEPermissionType,Any> = mutableMapOf()) {
        _permissions = value
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    private  var _company : String
        get() = GCPConfig.company
        set(value) { GCPConfig.company = value }
    var company : String
        get() = _company
        set(value) {
            _company = value
            mapChangedByAPI[ConfigKeys.COMPANY.value] = true
        }

    private  var _companyIndex : Int
        get() = GCPConfig.companyIndex
        set(value) { GCPConfig.companyIndex = value }

    var companyIndex : Int
        get() = _companyIndex
        set(value) {
            _companyIndex = value
            mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
        }

    /**
     * Connect and read timeouts are held in GCPConfig in seconds. When the file omits them, the
     * parse defaults are 10 and 15.
     */
    private var _httpConnectTimeout : Int
        get() = GCPConfig.connectTimeoutSeconds
        set(value) { GCPConfig.connectTimeoutSeconds = value }

    var httpConnectTimeout : Int
        get() = _httpConnectTimeout
        set(value) {
            _httpConnectTimeout = value
            mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = true
        }

    private var _httpReadTimeout : Int
        get() = GCPConfig.readTimeoutSeconds
        set(value) { GCPConfig.readTimeoutSeconds = value }

    var httpReadTimeout : Int
        get() = _httpReadTimeout
        set(value) {
            _httpReadTimeout = value
            mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
        }

    /**
     * Starts at 50, the same value the parser uses when the key is missing, so the result matches
     * whether or not the file sets it.
     */
    private var _maxGameLogSize = 50
    var maxGameLogSize : Int
        get() = _maxGameLogSize
        set(value) {
            _maxGameLogSize = value
            mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
        }

    /**
     * Filled from the trackers/tracker element of hive_config or by the setter. It starts empty
     * and stays unchanged when the file has no trackers object.
     */
    private var trackersJsonArray = JSONArray()
    var trackers : JSONArray
        get() = trackersJsonArray
        set(value) {
            trackersJsonArray = value
            mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
        }

    /**
     * null means hive_config had no facebookPermissions key at all, which is distinct from an
     * empty list.
     */
    private var _facebookPermissions : List<String>? = null
    var facebookPermissions : List<String>?
        get() = _facebookPermissions
        set(value) {
            _facebookPermissions = value
            mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
        }

    /**
     * Pass-through to GCPConfig. No flag is kept and hive_config is not read for it; hiveTimeZone
     * below works the same way.
     */
    var hiveCountry : String
        get() = GCPConfig.hiveCountry
        set(value) { GCPConfig.hiveCountry = value }

    var hiveTimeZone : JSONObject
        get() = GCPConfig.timezone
        set(value) { GCPConfig.timezone = value }

    /**
     * Returns the version string carried by the given module entry.
     */
    fun getModuleVersion(moduleVersion: ModuleConst.ModuleVersion): String = moduleVersion.version

    /**
     * These three analytics settings pass straight through to AnalyticsImpl. They are never
     * flagged or touched by parsing.
     */
    var analyticsSendLimit : Int
        get() = AnalyticsImpl.analyticsSendLimit
        set(value) { AnalyticsImpl.analyticsSendLimit = value }

    var analyticsQueueLimit : Int
        get() = AnalyticsImpl.analyticsQueueLimit
        set(value) { AnalyticsImpl.analyticsQueueLimit = value }

    var analyticsSendCycleSeconds : Float
        get() = AnalyticsImpl.analyticsSendCycleSeconds
        set(value) { AnalyticsImpl.analyticsSendCycleSeconds = value }

    /**
     * Orientation is stored in the UI configuration object; the public hiveOrientation below flags
     * it.
     */
    private var _hiveOrientation : HiveOrientation
        get() = com.galvivo.ui.Configuration.hiveOrientation
        set(value) { com.galvivo.ui.Configuration.hiveOrientation = value }

    var hiveOrientation : HiveOrientation
        get() = _hiveOrientation
        set(value) {
            _hiveOrientation = value
            mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] = true
        }

    private var _hivePermissionViewOn = true
    /**
     * A false assignment is turned back to true once PERMISSION_VIEW_PAGE_SHOWN holds a non-empty
     * stored value, for example after migrateSdkv1PropData copied a permission_check entry. The
     * file parse writes _hivePermissionViewOn directly and bypasses this override.
     */
    var hivePermissionViewOn : Boolean
        get() = _hivePermissionViewOn
        set(value) {
            _hivePermissionViewOn = value
             if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))) {
                 _hivePermissionViewOn = true
            }
            mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
        }

    /**
     * Delegates to PermissionImpl for the given language.
     */
    fun getPermissionViewData(language : HIVELanguage): Permission.PermissionViewData? {
        return PermissionImpl.getPermissionViewData(language)

    }

    val hiveLanguage : String
        get() = GCPConfig.gameLanguage

    /**
     * Stores the game language in GCPConfig, turning null into an empty string. Only external
     * calls (internalCalled false) flag the key. The parser never reads a game language, so this
     * flag changes no parse result.
     */
    fun setHiveLanguage(gameLanguage: String?, internalCalled: Boolean) {

        if (!internalCalled) mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        GCPConfig.gameLanguage = gameLanguage ?: ""
    }

    /**
     * Pass-through to GCPConfig; neither this nor hiveTheme is flagged or read from hive_config.
     */
    var hiveCertificationKey : String
        get() = GCPConfig.hiveCertificationKey
        set(value) { GCPConfig.hiveCertificationKey = value }

    var hiveTheme : HiveTheme
        get() = com.galvivo.ui.Configuration.hiveTheme
        set(value) { com.galvivo.ui.Configuration.hiveTheme = value }

    /**
     * Forwards one string to the matching GCPConfig setter. No key is flagged and none of this
     * object's fields change. For example, googleServerClientId here stays separate from the
     * googleServerClientId property used to build provider JSON.
     */
    fun setConfigurations(configType: HiveConfigType, value : String) {
        when (configType) {
            HiveConfigType.googleServerClientId ->  GCPConfig.setGoogleServerClientId(value)
            HiveConfigType.wechatSecret ->  GCPConfig.setWechatSecret(value)
            HiveConfigType.wechatPaymentKey ->  GCPConfig.setWechatPaymentKey(value)
            HiveConfigType.adjustKey ->  GCPConfig.setAdjustKey(value)
            HiveConfigType.adjustSecretId ->  GCPConfig.setAdjustSecretId(value)
            HiveConfigType.adjustInfo1 ->  GCPConfig.setAdjustInfo1(value)
            HiveConfigType.adjustInfo2 ->  GCPConfig.setAdjustInfo2(value)
            HiveConfigType.adjustInfo3 ->  GCPConfig.setAdjustInfo3(value)
            HiveConfigType.adjustInfo4 ->  GCPConfig.setAdjustInfo4(value)
            HiveConfigType.singularKey ->  GCPConfig.setSingularKey(value)
            HiveConfigType.appsflyerKey ->  GCPConfig.setAppsflyerKey(value)
        }
    }

    /**
     * Passes the metadata value for key to the listener. Without forceReload, a cached
     * GCPConfig.metaData is used and the listener gets a new ResultAPI. Otherwise, or when nothing
     * is cached, the server is asked and its result is passed through. A missing key, or a JSON
     * null (whose toString is "null"), becomes an empty string, so the listener never receives
     * null.
     */
    fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        val metaData = GCPConfig.metaData

        if ( !forceReload && metaData != null ) {
            LoggerImpl.i("ConfigurationImpl.getMetaData() not call server API")
            val value = metaData.opt(key)?.toString()?.let {
                if ( it.equals("null") ) null else it
            } ?: ""

            listener.onGetMetaData(ResultAPI(), value)
        } else {
            LoggerImpl.i("ConfigurationImpl.getMetaData() call server API")
            // The listener is called from the network callback with the server's result. A null
            // serverMetaData also produces an empty value.
            AuthV4Network.Provision.getMetadataInitInteraction { result, serverMetaData ->
                val value = serverMetaData?.opt(key)?.toString()?.let {
                    if ( it.equals("null") ) null else it
                } ?: ""
                listener.onGetMetaData(result, value)
            }
        }
    }

    /**
     * Public entry that parses the raw resource named hive_config with the context held by
     * Configuration. init also calls it.
     */
    fun parseXmlConfigurationFile() = parseXmlConfigurationFile(Configuration.context, "hive_config")
    /**
     * Reads the XML resource, converts it to JSON and applies its "properties" object. It returns
     * false when the context is null, the resource is missing, conversion fails or any exception
     * occurs. A missing "properties" object counts as an exception because getJSONObject throws.
     * Keys already flagged in mapChangedByAPI keep their current values.
     */
    private fun parseXmlConfigurationFile(context: Context?, filename: String): Boolean {

        if(context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        val inputStream = Resource.openRawResource(context, filename)
        if(inputStream == null) {
            Log.e("HIVE", "$filename file not found!")
            return false
        }

        val jsonObject = Resource.readXmlToJSON(inputStream)
        if(jsonObject == null) {
            Log.e("HIVE", "hive_config.xml file is invalid format!")
            return false
        }

        jsonObject.apply {
            try {
                // Stored before any key is applied, so providersFromHiveConfig sees these
                // properties even if a later key throws. Keys applied before such a throw also
                // keep their new values while the method returns false.
                val hiveConfigData = this.getJSONObject("properties")
                hiveConfigData?.let {
                    LoggerImpl.iL("HIVE", "[hiveConfigProperties] : \n" + hiveConfigData.toString(4))
                    hiveConfigProperties = hiveConfigData

                    if(mapChangedByAPI[ConfigKeys.APP_ID.value] == false)
                        // The current appId is the fallback, so a file without appId leaves any
                        // earlier value in place.
                        _appId = hiveConfigData.optString(ConfigKeys.APP_ID.value, appId)

                    if(mapChangedByAPI[ConfigKeys.ZONE.value] == false) {
                        // Zone text is upper-cased with Locale.US before valueOf, so "sandbox"
                        // becomes SANDBOX. A name that is not a ZoneType constant throws
                        // IllegalArgumentException, which ends the parse with false.
                        val zoneValue = hiveConfigData.optString(ConfigKeys.ZONE.value, ZoneType.REAL.value).uppercase(Locale.US)
                        _zone = ZoneType.valueOf(zoneValue)
                    }

                    if(mapChangedByAPI[ConfigKeys.USE_LOG.value] == false)
                        _useLog = hiveConfigData.optBoolean(ConfigKeys.USE_LOG.value, false)

                    if(mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false) {
                        _ageGateU13 = hiveConfigData.optBoolean(ConfigKeys.AGE_GATE_U13.value, false)
                    }

                    if(mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false)
                        _serverId = hiveConfigData.optString(ConfigKeys.SERVER_ID.value, "")

                    if(mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false) {

                        // A new map replaces the permissions on every parse. SDWRITE defaults to
                        // false and becomes true only when the permissions object holds exactly
                        // "true" under its key, so "TRUE" or "yes" stays false.
                        val map : MutableMap<HIVEPermissionType,Any> = HashMap()
                        _permissions = map

                        map[HIVEPermissionType.SDWRITE] = false
                        hiveConfigData.optJSONObject(ConfigKeys.PERMISSIONS.value)?.let {

                            val value = it.optString(HIVEPermissionType.SDWRITE.value, "false")
                            map[HIVEPermissionType.SDWRITE] = "true" == value
                        }

                    }

                    if(mapChangedByAPI[ConfigKeys.COMPANY.value] == false)
                        // Defaults when the file omits the key: company "C2S", and companyIndex 1
                        // below.
                        _company = hiveConfigData.optString(ConfigKeys.COMPANY.value, "C2S")

                    if(mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false) {
                        _companyIndex = hiveConfigData.optInt(ConfigKeys.COMPANY_INDEX.value, 1)
                    }

                    if(mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] == false) {
                        // A missing orientation reaches HiveOrientation.getEnum as an empty
                        // string, because optString returns "" for absent keys.
                        hiveConfigData.optString(ConfigKeys.HIVE_ORIENTATION.value).let {
                            _hiveOrientation = HiveOrientation.getEnum(it)
                        }
                    }

                    if(mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false)
                        // Timeouts apply only while their keys are unflagged;
                        // parseArgConfigurationData flags only the connect timeout.
                        _httpConnectTimeout = hiveConfigData.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 10)

                    if(mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false)
                        _httpReadTimeout = hiveConfigData.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 15)

                    if(mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false)
                        _maxGameLogSize = hiveConfigData.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)

                    if (mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] == false) {
                        _exitEventEnabled = hiveConfigData.optBoolean(ConfigKeys.EXIT_EVENT_ENABLED.value, false)
                    }
                    if(mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false) {
                        // An absent key gives null. A present key that is not an object gives an
                        // empty list. Inside, "value" may be an array or a single value:
                        // {"value":"email"} becomes ["email"], and {"value":["a","b"]} becomes
                        // ["a","b"].
                        val facebookPermissionData = hiveConfigData.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.value)
                        if ( !hiveConfigData.has(ConfigKeys.FACEBOOK_PERMISSIONS.value) ) {
                            _facebookPermissions = null
                        } else {
                            val permissions = mutableListOf<String>()
                            facebookPermissionData?.let { js ->
                                val values =
                                    js.optJSONArray("value") ?: JSONArray().apply {
                                        if (js.has("value"))
                                            put(js.optString("value"))
                                    }

                                values.let {
                                    for (i in 0 until it.length()) {
                                        permissions.add(it.optString(i))
                                    }
                                }
                            }
                            _facebookPermissions = permissions
                        }
                    }

                    if(mapChangedByAPI[ConfigKeys.TRACKERS.value] == false) {
                        // An array is taken as the same JSONArray instance held inside
                        // hiveConfigProperties, and a single object is wrapped in a new array. A
                        // trackers object without a tracker element leaves the previous array in
                        // place.
                        hiveConfigData.optJSONObject(ConfigKeys.TRACKERS.value)?.let {
                            it.optJSONArray(ConfigKeys.TRACKER.value)?.let { arr ->
                                trackersJsonArray = arr
                            } ?: run {
                                if(it.has(ConfigKeys.TRACKER.value)) {
                                    trackersJsonArray = JSONArray()
                                    trackersJsonArray.put(it.optJSONObject(ConfigKeys.TRACKER.value))
                                }
                            }
                        }
                    }
                    if(mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false) {
                        // These ids go through Android.jsonOptString, with the current value
                        // passed as the fallback argument.
                        _qqAppId = Android.jsonOptString(hiveConfigData, ConfigKeys.QQAPP_ID.value, QQAppId)
                    }
                    if(mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false) {
                        _vkAppId = Android.jsonOptString(hiveConfigData, ConfigKeys.VKAPP_ID.value, VKAppId)
                    }
                    if(mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false) {
                        _wechatAppId = Android.jsonOptString(hiveConfigData, ConfigKeys.WECHATAPP_ID.value, wechatAppId)
                    }
                    if(mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false) {
                        _wechatAppSecret = Android.jsonOptString(hiveConfigData, ConfigKeys.WECHATAPP_SECRET.value, wechatAppSecret)
                    }
                    if(mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false) {
                        _wechatPaymentKey = Android.jsonOptString(hiveConfigData, ConfigKeys.WECHATPAYMENT_KEY.value, wechatPaymentKey)
                    }
                    if(mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false) {
                        _googleServerClientId = Android.jsonOptString(hiveConfigData, ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, googleServerClientId)
                    }
                    if(mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false) {
                        // System UI flags go straight to Util, with 0 when the file omits them.
                        Util.setSystemUI(hiveConfigData.optInt(ConfigKeys.SYSTEM_UI.value, 0))
                    }
                    if(mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false) {
                        // Defaults to true. Writing the field directly means a stored
                        // PERMISSION_VIEW_PAGE_SHOWN has no effect on this path.
                        _hivePermissionViewOn = hiveConfigData.optBoolean(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, true)
                    }

                }
            } catch (e: Exception) {
                // Any failure returns false; settings applied before the failing key stay as they
                // are.
                e.printStackTrace()
                return false
            }

        }

        return true
    }

    /**
     * Uses the public setters, so zone, appId, permissions, serverId, gameLanguage, connect timeout
     * and hivePermissionViewOn count as set by the API. A later parse of hive_config will not
     * override them.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject) : Boolean {

        Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData")
        if(context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        try {
            Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, parse data start")

            // showLog can only enable logging; false leaves it as it was. Logger is called
            // directly, so core logging and the USE_LOG flag do not change here.
            if (argJsonData.has("showLog")) {
                if(argJsonData.optBoolean("showLog")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showLog true")
                    Logger.setLogEnable(true)
                }
            }

            // true selects SANDBOX and false selects REAL. An absent key leaves the zone and its
            // flag untouched.
            if(argJsonData.has("useSandbox")) {
                if(argJsonData.optBoolean("useSandbox")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    zone = ZoneType.SANDBOX
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, useLive")
                    zone = ZoneType.REAL
                }
            }

            if (argJsonData.has("appId")) {
                // Absent or empty values are ignored for appId, and likewise for serverId and
                // gameLanguage below.
                if (!argJsonData.optString("appId").isNullOrEmpty()) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, appId")
                    appId = argJsonData.optString("appId")
                }

            }

            if(argJsonData.has("permissionWriteExternalStorage")) {

                // Here the permissions are stored as the strings "true"/"false", and
                // setPermissions replaces the whole map.
                val map : MutableMap<HIVEPermissionType,String> = HashMap()

                if(argJsonData.optBoolean("permissionWriteExternalStorage")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true")
                    map[HIVEPermissionType.SDWRITE] = "true"
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false")
                    map[HIVEPermissionType.SDWRITE] = "false"
                }
                setPermissions(map)
            }

            if (argJsonData.has("serverId")) {
                if (!argJsonData.optString("serverId").isNullOrEmpty()) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, serverId : " + argJsonData.optString("serverId"))
                    // Going through the serverId setter means the server-selection analytics fire
                    // on this path too.
                    serverId = argJsonData.optString("serverId")
                }

            }

            if (argJsonData.has("gameLanguage")) {
                if (!argJsonData.optString("gameLanguage").isNullOrEmpty()) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, gameLanguage : " + argJsonData.optString("gameLanguage"))
                    // internalCalled false flags GAME_LANGUAGE, although the file parser never
                    // reads it.
                    setHiveLanguage(argJsonData.optString("gameLanguage"), false)
                }

            }

            // The notice setting goes to AuthImpl, with no flag in this object.
            if(argJsonData.has("showNotice")) {
                if(argJsonData.optBoolean("showNotice")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showNotice true")
                    AuthImpl.setShowsNoticePopup(true)
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showNotice false")
                    AuthImpl.setShowsNoticePopup(false)
                }
            }

            if(argJsonData.has("timeoutSeconds")) {
                // Only a positive timeoutSeconds is applied, and only to the connect timeout. A
                // value of 0, or a non-numeric one (optInt then gives 0), is ignored, and the read
                // timeout is never touched.
                if(argJsonData.optInt("timeoutSeconds") > 0) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, timeoutSeconds : " + argJsonData.optInt("timeoutSeconds"))
                    httpConnectTimeout = argJsonData.optInt("timeoutSeconds")
                }
            }

            // Assignments go through the setter, so false can still end up true when the
            // permission page is recorded as shown.
            if(argJsonData.has("showHivePermissionView")) {
                if(argJsonData.optBoolean("showHivePermissionView")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true")
                    hivePermissionViewOn = true
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false")
                    hivePermissionViewOn = false
                }
            }

        } catch (e: Exception) {
            // Any exception returns false; settings made before it remain in effect.
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Copies values from three older property stores into Property once. A non-empty
     * MIGRATION_COMPLETION skips the work and returns true. If the first or second stage throws,
     * it returns false without writing the mark, so the next call repeats everything from the
     * start. Push-stage errors are only printed, so the mark is still written and the result is
     * true.
     */
    fun migrateSdkv1PropData(): Boolean {
        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData")

        if (TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION))) {

            var CookieName = ""
            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ModuleManager PropData")

                // Each stage takes its context from HiveActivity.getRecentActivity(). A failure
                // there lands in that stage's catch.
                ModuleDataProperties.setContext(HiveActivity.getRecentActivity().applicationContext)
                ModuleDataProperties.loadProperties()
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ModuleManager PropData(load)")

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, commonAnalyticsId")
                val commonAnalyticsId = ModuleDataProperties.getProperty("common.analytics_id")
                if (!TextUtils.isEmpty(commonAnalyticsId)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - Analytic Id :" + " commonAnalyticsId")

                    // The analytics id goes into the PropertyManager file hivecoreconfig.dat under
                    // the GCPConfig analytics-id key, not into Property.
                    val property = PropertyManager.getInstance("hivecoreconfig.dat")
                    property.set("com.prilerex.hivecore.Configuration.HIVE_ANALYTICS_ID", commonAnalyticsId)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, referrerData")
                val referrer = ModuleDataProperties.getProperty("referrerData")
                if (!TextUtils.isEmpty(referrer)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - referrer")
                    Property.INSTANCE.setValue("auth.referrer", referrer)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropData")
                val cookieJsonText = ModuleDataProperties.getProperty("cookieTypePropData")
                if (!TextUtils.isEmpty(cookieJsonText)) {
                    try {
                        // Malformed cookie JSON is caught here, so the stage goes on with the next
                        // entries.
                        val cookieJsonObject: JSONObject = JSONObject(cookieJsonText)
                        if (cookieJsonObject.has("cookies")) {
                            if (cookieJsonObject.getJSONObject("cookies").has("peppermint")) {
                                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint")
                                Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, cookieJsonObject.getJSONObject("cookies").optString("peppermint"))
                            }
                            if (cookieJsonObject.getJSONObject("cookies").has("peppermint_guest")) {
                                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint_guest")
                                Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, cookieJsonObject.getJSONObject("cookies").optString("peppermint_guest"))
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropDataFromPeppermint")
                // This second cookie store writes the same PEPPERMINT and PEPPERMINT_GUEST keys as
                // the first, so where both hold a value this one wins.
                CookieName = "cookieTypePropDataForPeppermint"
                val CookieJsonTextForPeppermint = ModuleDataProperties.getProperty(CookieName)
                if (!TextUtils.isEmpty(CookieJsonTextForPeppermint)) {
                    try {
                        val cookieJsonObject: JSONObject = JSONObject(CookieJsonTextForPeppermint)
                        if (cookieJsonObject.has("cookies")) {
                            if (cookieJsonObject.getJSONObject("cookies").has("peppermint")) {
                                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager($CookieName) - peppermint")
                                Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, cookieJsonObject.getJSONObject("cookies").optString("peppermint"))
                            }
                            if (cookieJsonObject.getJSONObject("cookies").has("peppermint_guest")) {
                                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager($CookieName) - peppermint_guest")
                                Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, cookieJsonObject.getJSONObject("cookies").optString("peppermint_guest"))
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, didData")
                val DidData = ModuleDataProperties.getProperty("did_data")
                if (!TextUtils.isEmpty(DidData)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : " + DidData)
                    // A DID written here is replaced by the ActiveUser DID in the second stage
                    // when that one is non-empty.
                    Property.INSTANCE.setValue(AuthKeys.DID, DidData)
                }

            } catch (exception: Exception) {
                exception.printStackTrace()
                return false
            }
            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ActiveUser PropData")
                ActiveUserProperties.loadProperties(HiveActivity.getRecentActivity().applicationContext)
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ActiveUser PropData(load)")

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, agreementVersion")
                val agreementVersion = ActiveUserProperties.getProperty("agreement_version")
                if (!TextUtils.isEmpty(agreementVersion)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersion : " + agreementVersion)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, agreementVersion)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, agreementVersionData")
                val agreementVersionData = ActiveUserProperties.getProperty("agreement_version_data")
                if (!TextUtils.isEmpty(agreementVersionData)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersionData : " + agreementVersionData)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, agreementVersionData)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, agreementSmsProperty")
                val  agreementSmsProperty = ActiveUserProperties.getProperty("agreement_sms_property")
                if (!TextUtils.isEmpty(agreementSmsProperty)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementSmsProperty : " + agreementSmsProperty)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, agreementSmsProperty)
                }

                val agreementExSchemeData = ActiveUserProperties.getProperty("agreement_ex_scheme_data")
                if (!TextUtils.isEmpty(agreementExSchemeData)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementExSchemeData : " + agreementExSchemeData)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, agreementExSchemeData)
                }

                val sendReferrer = ActiveUserProperties.getProperty("send_referrer")
                if (!TextUtils.isEmpty(sendReferrer)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - sendreferrer : " + sendReferrer)
                    // Only "Y" marks the referrer as sent; any other value writes nothing.
                    if(sendReferrer.equals("Y")) {
                        Property.INSTANCE.setValue("auth.is_sent_referrer", "true");
                    }
                }

                val referrerAuActiveUser = ActiveUserProperties.getProperty("referrer")
                if (!TextUtils.isEmpty(referrerAuActiveUser)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - referrerActiveUser : " + referrerAuActiveUser)
                    // Overwrites the auth.referrer value that the first stage may have copied from
                    // referrerData.
                    Property.INSTANCE.setValue("auth.referrer", referrerAuActiveUser)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, userinfoAgreePrivacy")
                val userinfoAgreePrivacy = ActiveUserProperties.getProperty("userinfo_agree_privacy")
                if (!TextUtils.isEmpty(userinfoAgreePrivacy)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - userinfoAgreePrivacy : " + userinfoAgreePrivacy)
                    // Only exact "AGREE" or "COMPLETED" map to stored constants; other values are
                    // dropped.
                    if (userinfoAgreePrivacy.equals("AGREE")) {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE)
                    } else if (userinfoAgreePrivacy.equals("COMPLETED")) {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
                    }
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, downloadcheckAppVer")
                val downloadcheckAppVer = ActiveUserProperties.getProperty("downloadcheck_app_ver")
                if (!TextUtils.isEmpty(downloadcheckAppVer)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - downloadcheckAppVer : " + downloadcheckAppVer)
                    Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, downloadcheckAppVer)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, migrateSdkv1PropData")
                val agreementLogProperty = ActiveUserProperties.getProperty("agreement_log_property")
                if (!TextUtils.isEmpty(agreementLogProperty)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementLogProperty : " + agreementLogProperty)
                    if (agreementLogProperty.equals("agreement_log_sending")) {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
                    } else if (agreementLogProperty.equals("agreement_log_completed")) {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
                    }
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, permissionCheck")
                val permissionCheck = ActiveUserProperties.getProperty("permission_check")
                if (!TextUtils.isEmpty(permissionCheck)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionCheck : " + permissionCheck)
                    // Any non-empty permission_check records the permission page as shown. That
                    // later forces hivePermissionViewOn to true in its setter.
                    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, checkPermissionData")
                val  checkPermissionData = ActiveUserProperties.getProperty("check_permission_data")
                if (!TextUtils.isEmpty(checkPermissionData)) {
                    // Only the exact value "check_permission_checked" is copied.
                    if (checkPermissionData.equals("check_permission_checked")) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - checkPermissionData : " + checkPermissionData)
                        Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
                    }
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, agreementCountryVersionWithVid")
                val agreementCountryVersionWithVid = ActiveUserProperties.getProperty("agreement_country_version_with_vid")
                if (!TextUtils.isEmpty(agreementCountryVersionWithVid)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementCountryVersionWithVid : " + agreementCountryVersionWithVid)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, agreementCountryVersionWithVid)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, permissionViewDataShown")
                val permissionViewDataShown = ActiveUserProperties.getProperty("permission_view_data_shown")
                if (!TextUtils.isEmpty(permissionViewDataShown)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionViewDataShown : " + permissionViewDataShown)
                    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN, "true")
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, auDidData")
                // Read with getDIDProperty and a context rather than getProperty. When non-empty
                // it overrides the first-stage DID.
                val auDidData = ActiveUserProperties.getDIDProperty(HiveActivity.getRecentActivity().applicationContext, "did_data")
                if (!TextUtils.isEmpty(auDidData)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - DID : " + auDidData)
                    Property.INSTANCE.setValue(AuthKeys.DID, auDidData)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                return false
            }

            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration Push PropData")
                PropertyUtil.getInstance(HiveActivity.getRecentActivity().applicationContext)
                PropertyUtil.loadProperty()
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration Push PropData(load)")
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, fcmRegistrationId")
                val fcmRegistrationId = PropertyUtil.getProperty("FCM_REG_ID")
                if (!TextUtils.isEmpty(fcmRegistrationId)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - fcmRegistrationId : " + fcmRegistrationId)
                    Property.INSTANCE.setValue(PushKeys.REGID_FCM, fcmRegistrationId)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, amazonRegistrationId")
                val amazonRegistrationId = PropertyUtil.getProperty("AmazonPushRegId")
                if (!TextUtils.isEmpty(amazonRegistrationId)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - amazonRegistrationId : " + amazonRegistrationId)
                    Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, amazonRegistrationId)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, usePush")
                val usePush = PropertyUtil.getProperty("isPush")
                if (!TextUtils.isEmpty(usePush)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - usePush : " + usePush)
                    Property.INSTANCE.setValue(PushKeys.USE_PUSH, usePush)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, pushNotice")
                val pushNotice = PropertyUtil.getProperty("isAgreeNotice")
                if (!TextUtils.isEmpty(pushNotice)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - pushNotice : " + pushNotice)
                    // Only "1" counts as agreed. Any other non-empty value is stored as "false",
                    // and an empty value writes nothing; the night setting below follows the same
                    // rule.
                    if (pushNotice.equals("1")) {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "true")
                    } else {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "false")
                    }
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, pushNight")
                val pushNight = PropertyUtil.getProperty("isAgreeNight")
                if (!TextUtils.isEmpty(pushNight)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - pushNight : " + pushNight)
                    if (pushNight.equals("1")) {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "true")
                    } else {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "false")
                    }
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, localOperation")
                val localOperation = PropertyUtil.getProperty("isOperation")
                if (!TextUtils.isEmpty(localOperation)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - localOperation : " + localOperation)
                    Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, localOperation)
                }

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, remoteOperation")
                val remoteOperation = PropertyUtil.getProperty("isGCMOperation")
                if (!TextUtils.isEmpty(remoteOperation)) {
                    Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - remoteOperation : " + remoteOperation)
                    Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, remoteOperation)
                }

            } catch (exception: Exception) {
                // Unlike the first two stages, this catch does not return, so the completion mark
                // below is still written.
                exception.printStackTrace()
            }
            // Once this mark is set, later calls copy nothing, even if some stage data was never
            // migrated.
            Property.INSTANCE.setValue(AuthKeys.MIGRATION_COMPLETION, "true")
            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, sdk v1 migration process over")
        } else {
            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, already completed migration")
        }

        return true
    }

    /**
     * Snapshot of the current settings keyed by ConfigKeys strings. Value types differ by key: age
     * gate, exit event, timeouts, max log size, system UI and useLog are strings. companyIndex is
     * an Int, hivePermissionViewOn a Boolean, hiveOrientation the enum, facebookPermissions a list
     * or null, permissions the map, trackers the same JSONArray instance, and zone the enum name.
     */
    fun toMap() : Map<String, Any?> {
        val map : MutableMap<String, Any?> = mutableMapOf<String, Any?>()
        map[ConfigKeys.AGE_GATE_U13.value] = ageGateU13.toString()
        map[ConfigKeys.APP_ID.value] = appId
        map[ConfigKeys.COMPANY.value] = company
        map[ConfigKeys.COMPANY_INDEX.value] = companyIndex
        map[ConfigKeys.EXIT_EVENT_ENABLED.value] = exitEventEnabled.toString()
        map[ConfigKeys.FACEBOOK_PERMISSIONS.value] = facebookPermissions
        map[ConfigKeys.GAME_LANGUAGE.value] = hiveLanguage
        map[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = googleServerClientId
        map[ConfigKeys.HIVE_ORIENTATION.value] = hiveOrientation
        map[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = hivePermissionViewOn
        map[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = httpConnectTimeout.toString()
        map[ConfigKeys.HTTP_READ_TIMEOUT.value] = httpReadTimeout.toString()
        map[ConfigKeys.MAX_GAMELOG_SIZE.value] = maxGameLogSize.toString()
        map[ConfigKeys.PERMISSIONS.value] = getPermissions()
        map[ConfigKeys.QQAPP_ID.value] = QQAppId
        map[ConfigKeys.SERVER_ID.value] = serverId
        // Read from Util directly, so unlike the systemUI getter a negative value is not reported
        // as 0.
        map[ConfigKeys.SYSTEM_UI.value] = Util.getSystemUI().toString()
        map[ConfigKeys.TRACKERS.value] = trackers
        map[ConfigKeys.USE_LOG.value] = useLog.toString()
        map[ConfigKeys.VKAPP_ID.value] = VKAppId
        map[ConfigKeys.WECHATAPP_ID.value] = wechatAppId
        map[ConfigKeys.WECHATAPP_SECRET.value] = wechatAppSecret
        map[ConfigKeys.WECHATPAYMENT_KEY.value] = wechatPaymentKey
        map[ConfigKeys.ZONE.value] = zone.name
        return map
    }

    // Runs after every property above has been initialized, so the parsed values are not overwritten.
    init {
        // The reset must run before the parse. Without the seeded false entries every flag would
        // read as null, and the parse would skip every key.
        resetTableForChangedValueByAPI()
        parseXmlConfigurationFile()
    }

}
