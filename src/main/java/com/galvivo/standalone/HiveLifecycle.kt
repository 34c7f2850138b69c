/*
 * Keeps the process-wide Hive account, the setup and initialization flags and a list of lifecycle
 * listeners in one singleton. Each on* event updates the account or flags and persists or clears
 * the recent account through Property, then calls the matching method on every registered listener
 * in registration order. Calling onSetupFinished before onInitializeFinished clears isStandAlone,
 * so initialization then tags the account "v1" instead of "v0".
 */
package com.galvivo.standalone

import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import java.io.Serializable
import org.json.JSONObject

object HiveLifecycle {
    private const val hlcKey_recentHiveAccount = "hlc.recent_hive_account"
    /**
     * Serializable so it can be stored with Android.serialize and read back in
     * getRecentHiveAccount.
     */
    open class HiveAccount : DataModel(), Serializable {
        companion object {
            private val serialVersionUID = 35228372852124
        }

        open var vid: String? = null
        open var uid: String? = null
        open var did: String? = null
        open var vidType: String? = null
        open var accessToken: String? = null
        open var uidSession: String? = null

        /**
         * Clears every field including did and vidType, unlike onSignOut, which keeps both.
         */
        internal fun reset() {
            vid = null
            uid = null
            did = null
            vidType = null
            accessToken = null
            uidSession = null
        }
    }

    private var currentAccount = HiveAccount().apply {
        vidType = "v0"
    }
    var account: HiveAccount
        get() = currentAccount
        set(value) {
            // Captured before replacement so that a null vidType in the incoming account keeps the
            // current tag: current "v4" and incoming null give "v4".
            val vidType = currentAccount.vidType
            // Copies into a fresh instance, so later changes to the caller's object do not reach
            // the current account.
            val newAccount = HiveAccount().apply {
                vid = value.vid
                uid = value.uid
                value.did?.also {
                    did = it
                }
                this.vidType = value.vidType ?: vidType
                accessToken = value.accessToken
                uidSession = value.uidSession
            }

            currentAccount = newAccount
        }

    val isSdkSetup: Boolean
        get() = isInitializeSdkV1 || isInitializeSdkV4 || isSetup

    /**
     * Returns null when nothing is stored, when deserialization throws, or when the stored object
     * is not a HiveAccount.
     */
    fun getRecentHiveAccount(): HiveAccount? {
        return try {
            Property.INSTANCE.getValue(hlcKey_recentHiveAccount)?.let {
                Android.deserialize(it)
            } as? HiveAccount
        } catch (e: Throwable) {
            null
        }
    }

    var isStandAlone = true
    var isSetup = false
    var isInitializeSdkV1 = false
    var isInitializeSdkV4 = false
    var hiveConfigProviders: JSONObject? = null

    private val hiveLifecycleList = mutableListOf<HiveLifecycleListener>()

    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.add(listener)
    }

    fun unregisterActivityLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.remove(listener)
    }

    /**
     * Marks the SDK as set up in non-standalone mode and tags the account "v4" with the given did.
     * It stores cachedAccount as the recent account only when that account is non-null.
     */
    fun onSetupFinished(hiveConfigProviders: JSONObject, cachedAccount: HiveAccount?, did: String?) {
        isStandAlone = false
        isSetup = true
        HiveLifecycle.hiveConfigProviders = hiveConfigProviders

        /// set v4
        account.did = did
        account.vidType = "v4"
        cachedAccount?.also {
            Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(cachedAccount))
            Property.INSTANCE.writeProperties()
        }

        hiveLifecycleList.forEach { it.onSetupFinished() }
    }

    fun onInitializeFinished(hiveConfigProviders: JSONObject?, did: String?, isSdkV1: Boolean = false) {
        if (isSdkV1)
            isInitializeSdkV1 = true
        else
            isInitializeSdkV4 = true
        HiveLifecycle.hiveConfigProviders = hiveConfigProviders

        /// set v0 or v1
        account.did = did
        // isStandAlone is cleared only by onSetupFinished, so this gives "v1" after setup and "v0"
        // otherwise.
        account.vidType = if (isStandAlone) "v0" else "v1"

        hiveLifecycleList.forEach { it.onInitializeFinished() }
    }

    /**
     * The setter stores a copy, while the original object is what gets persisted and passed to
     * listeners.
     */
    fun onSignIn(hiveAccount: HiveAccount) {
        account = hiveAccount
        Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(hiveAccount))
        Property.INSTANCE.writeProperties()

        hiveLifecycleList.forEach { it.onSignIn(hiveAccount) }
    }

    /**
     * Clears only the sign-in fields, keeping did and vidType, and deletes the stored recent
     * account.
     */
    fun onSignOut() {
        account.vid = null
        account.uid = null
        account.accessToken = null
        account.uidSession = null
        Property.INSTANCE.removeValue(hlcKey_recentHiveAccount)
        Property.INSTANCE.writeProperties()

        hiveLifecycleList.forEach { it.onSignOut() }
    }

    fun onProcessUri(uri: String) {
        hiveLifecycleList.forEach { it.onProcessUri(uri) }
    }

    /**
     * Unlike onSignOut, this leaves the stored recent account in place.
     */
    fun onReset() {
        account.reset()
        hiveLifecycleList.forEach { it.onReset() }
    }

    /**
     * Every method has an empty default, so a listener overrides only the events it needs.
     */
    interface HiveLifecycleListener {
        fun onSetupFinished() {}
        fun onInitializeFinished() {}
        fun onSignIn(hiveAccount: HiveAccount) {}
        fun onSignOut() {}
        fun onProcessUri(uri: String) {}
        fun onReset() {}
    }
}
