/*
 * Wraps a key-value store kept in a file per zone, reloading it whenever the configured zone
 * changes. Every public accessor is synchronized and calls checkZoneAndLoad first, so reads and
 * writes always go to the current zone's file. Loading also migrates an older encrypted file once,
 * if one exists. Changes made with setValue and removeValue only touch the loaded store until
 * writeProperties calls its write.
 */
package com.galvivo.base

import android.app.Activity
import android.content.Context
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import java.io.File
import java.util.Properties

@Suppress("MemberVisibilityCanBePrivate", "unused")
class Property(propertiesFileName: String) {
    private lateinit var properties: com.prilerex.hivecore.Property
    /**
     * This is the unprefixed name. loadProperties adds the zone prefix, and getValue compares this
     * bare name with sdkFileName.
     */
    private var propertiesFileName: String = propertiesFileName
    private val sdkFileName = "hivesdkv4config.dat"
    var lastZoneType: Configuration.ZoneType? = null
        private set

    enum class PropertySaveOption { NotSave, SaveEmptyString }

    companion object {
        /**
         * The shared instance uses the SDK file name and loads immediately with no context.
         * Instances made with the public constructor load lazily on first access.
         */
        val INSTANCE by lazy { Property() }
    }

    private constructor() : this("hivesdkv4config.dat") {
        this.properties = loadProperties(null)
    }

    var isPrefixFileName: Boolean = true

    private val isPropertiesInitialized: Boolean
        get() = this::properties.isInitialized

    @Synchronized
    private fun loadProperties(context: Context?): com.prilerex.hivecore.Property {
        lastZoneType = Configuration.getZone()
        // With prefixing on, the file is the zone's value, an underscore, and then the name, so
        // each zone gets its own file.
        val propFileName = if (isPrefixFileName) { "${Configuration.getZone().value}_${this.propertiesFileName}" } else { this.propertiesFileName }
        val result = if (context == null) PropertyManager.getInstance(propFileName) else {
            val ctx = if (context is Activity) { context.applicationContext } else { context }
            HiveCoreInitProvider.setInitContext(ctx)
            PropertyManager.getInstance(context, propFileName)
        }
        return migration(result, propFileName)
    }

    private fun checkZoneAndLoad() {
        // Reloads when nothing is loaded yet or the zone has changed since the last load.
        // deletePropertyFile clears lastZoneType so that the next call reloads.
        if (!isPropertiesInitialized || this.lastZoneType != Configuration.getZone()) {
            this.properties = loadProperties(null)
        }
    }

    @Synchronized
    fun getValue(name: String): String? {
        checkZoneAndLoad()
        val isV4Setup = HiveLifecycle.isSetup
        // After setup, the SDK file redirects reads of "auth.did" to "authv4.did", so both keys
        // return the newer value. Other files and other names read directly.
        return if (isV4Setup && this.propertiesFileName == sdkFileName && "auth.did" == name) {
            properties.get("authv4.did")
        } else {
            properties.get(name)
        }
    }
    @Synchronized
    fun getValue(name: String, defValue: String): String {
        checkZoneAndLoad()
        val isV4Setup = HiveLifecycle.isSetup
        return if (isV4Setup && this.propertiesFileName == sdkFileName && "auth.did" == name) {
            properties.get("authv4.did") ?: defValue
        } else {
            properties.get(name) ?: defValue
        }
    }
    @Synchronized
    fun setValue(name: String, value: String?, saveOption: PropertySaveOption = PropertySaveOption.SaveEmptyString): Boolean {
        checkZoneAndLoad()
        // 값이 유효하지 않으면 지정된 옵션에 따라서 처리
        if (value == null) {
            // A null value either stores an empty string and returns true, or, with NotSave,
            // leaves the store untouched and returns false.
            when (saveOption) {
                PropertySaveOption.SaveEmptyString -> properties.set(name, "")
                PropertySaveOption.NotSave -> return false
            }
        } else {
            properties.set(name, value)
        }
        return true
    }

    @Synchronized
    fun removeValue(name: String): Boolean {
        checkZoneAndLoad()
        properties.remove(name)
        return true
    }

    @Synchronized
    fun writeProperties(): Boolean {
        checkZoneAndLoad()
        return properties.write()
    }
    @Synchronized
    fun deletePropertyFile(): Boolean {
        checkZoneAndLoad()
        if (properties.delete()) {
            // A successful delete forces the next access to load the file again.
            lastZoneType = null
            return true
        }
        return false
    }

    private fun migration(property: com.prilerex.hivecore.Property, propertiesFileName: String): com.prilerex.hivecore.Property {
        val context = HiveCoreInitProvider.getInitContext()
        // sdkFileName 인 경우 zone.value 기반의 이전 파일명으로 대체함.
        val decryptFileName = if (propertiesFileName.endsWith(sdkFileName)) { "${Configuration.getZone().value}_Hivev2Prop.dat" } else { propertiesFileName }
        // 불러오기 전 파일이 존재하는 확인
        if (Resource.isExistFile(context, decryptFileName)) {
            val properties = Properties()
            try {
                val file = File(context.filesDir, decryptFileName)
                val data = Resource.readFile(file)?.toString(Charsets.UTF_8)
                // 정상적으로 읽었는가 확인
                if (data != null && data.isNotBlank()) {
                    Logger.i("[Property Migration] : $decryptFileName")
                    // The AES key string is the MD5 hex of the Android ID, or of the file name
                    // when the ID is null. decryptAES then hashes that string again with MD5 to
                    // derive the 16-character key.
                    val cryptoKey = Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.MD5, (Android.internalGetAndroidId() ?: decryptFileName).toByteArray(Charsets.UTF_8))
                    val decrypted = Crypto.decryptAES(com.prilerex.hivecore.Crypto.HashType.MD5, cryptoKey, data)
                    // 키-값으로 가져옴
                    properties.load(decrypted.toByteArray(Charsets.UTF_8).inputStream())
                    val propNames = properties.stringPropertyNames()
                    for (item in propNames) {
                        // 키값 가져와서 Property 에 저장.
                        val value = properties.getProperty(item)
                        // Blank values are skipped, and non-blank values overwrite any key already
                        // in the store.
                        if (!value.isNullOrBlank()) {
                            property.set(item, value)
                            Logger.i("[Property Migration] [$decryptFileName]: $item")
                        }
                    }
                    // 마이그레이션 완료 후 데이터 삭제 처리
                    if (property.write()) {
                        properties.clear()
                        file.delete()
                        Logger.i("[Property Migration] Complete.")
                    } else {
                        Logger.e("[Property Migration] Failed.")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return property
    }
}
