package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.devicemanagement.A2_CollectionPersonalInformationUi
import com.galvivo.ui.devicemanagement.C1_DeviceManagementInfoUi
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnManagementInfoListener
import com.galvivo.ui.devicemanagement.model.OnPersonalInfoListener
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.authv4.AuthV4Response
import com.prilerex.hiveprotocol.authv4.DeviceGet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Drives the device-management screens for AuthV4.showDeviceManagement: reads the signed-in player's devices from the
 * server and shows them (C1), where a device is renamed (C5, then the server) or deleted (C2, then the server); a
 * refusal shows its error guide (C6, C4) with the server's code. A player who has not agreed yet sees the consent
 * screen (A2) first: agreeing registers this device as the first one. The device's key is its DID.
 */
internal object DeviceManagementImpl {
    private val TAG = AuthV4.TAG
    /**
     * With SupervisorJob, a failed load does not cancel the scope, so later shows can still
     * launch. Dispatchers.Main runs the screens and done on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Shows the screens over [activity] for [account]; [done] gets the one answer (success when the list closes). */
    fun show(activity: Activity, account: HiveLifecycle.HiveAccount, done: (ResultAPI) -> Unit) {
        // Only the first result reaches done; later ones are dropped. Several screen callbacks
        // (cancel, close, a failed reload) can each try to answer.
        var answered = false
        val answer: (ResultAPI) -> Unit = { result ->
            if (!answered) {
                answered = true
                LoggerImpl.i(TAG, "[DeviceManagement] closed: $result")
                done(result)
            }
        }
        // Every path, including the reload after consent, shares this one guarded answer.
        load(activity, account, answer)
    }

    private fun load(activity: Activity, account: HiveLifecycle.HiveAccount, done: (ResultAPI) -> Unit) {
        scope.launch {
            val response = DeviceManagementNetwork.deviceGet(account)
            when {
                // A failed device read ends the whole flow with the server's result, and no screen
                // is shown.
                !response.isSuccess() -> {
                    LoggerImpl.w(TAG, "[DeviceManagement] device list: $response")
                    done(AuthV4Network.toResultAPI(response))
                }
                // A player with no consent yet goes to the consent screen. This response's
                // signature is what the registration call sends.
                !response.hasUser -> showConsent(activity, account, response.signature, done)
                else -> showDevices(activity, account, response, done)
            }
        }
    }

    private fun showConsent(activity: Activity, account: HiveLifecycle.HiveAccount, signature: String, done: (ResultAPI) -> Unit) {
        val consent = A2_CollectionPersonalInformationUi(activity)
        val cancel = {
            consent.finish()
            done(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4UserCanceled, "the player did not agree to device management"))
        }
        consent.show(object : OnPersonalInfoListener {
            override fun onActive(summit: Bundle?) {
                // Registers this device (its DID and model) with both name fields null. The
                // consent screen closes on either outcome. On success the list is read again, so
                // it shows the new device.
                DeviceManagementNetwork.deviceSetUser(account, null, null, signature, account.did, Android.deviceModel) { response ->
                    consent.finish()
                    if (response.isSuccess()) load(activity, account, done)
                    else done(AuthV4Network.toResultAPI(response))
                }
            }

            override fun onCancel() = cancel()

            override fun onClose() = cancel()

            // Opens the terms page outside the SDK. If no app can open it, the failure is only
            // logged and the consent screen stays up.
            override fun onMore() {
                val terms = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.Terms.deviceManagement))
                try {
                    HiveActivity.recentActivity.startActivity(terms)
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "[DeviceManagement] terms page cannot be opened: $e")
                }
            }
        })
    }

    private fun showDevices(activity: Activity, account: HiveLifecycle.HiveAccount, devices: DeviceGet.DeviceGetResponse, done: (ResultAPI) -> Unit) {
        val list = devices.deviceList.map { DeviceInfo(it) }.toMutableList()
        // The account's DID is passed as an empty string when it has none.
        val screen = C1_DeviceManagementInfoUi(activity, devices.phoneNumber, list, account.did.orEmpty(), devices.maxDeviceCount)
        val close = {
            screen.finish()
            done(ResultAPI())
        }
        screen.show(object : OnManagementInfoListener {
            // Every way out of the list, confirm included, answers success. The device calls below
            // never close it.
            override fun onActive(summit: Bundle?) = close()

            override fun onCancel() = close()

            override fun onClose() = close()

            override fun onEdit(deviceInfo: DeviceInfo) {
                // The screen gets a null code on success and the server's result code otherwise,
                // and it stays open either way.
                DeviceManagementNetwork.deviceModifyUser(account, null, null, devices.signature, deviceInfo.deviceKey, deviceInfo.deviceName) {
                    screen.setChanged(deviceInfo, errorCodeOf(it))
                }
            }

            override fun onDelete(deviceInfo: DeviceInfo) {
                DeviceManagementNetwork.deviceDelete(account, deviceInfo.deviceKey) {
                    screen.setDelete(deviceInfo, errorCodeOf(it))
                }
            }
        })
    }

    /** The code an error guide shows for a refused call; null when the call succeeded. */
    private fun errorCodeOf(response: AuthV4Response): String? {
        if (response.isSuccess()) return null
        LoggerImpl.w(TAG, "[DeviceManagement] $response")
        // The numeric result code, as text.
        return response.resultCode.toString()
    }
}
