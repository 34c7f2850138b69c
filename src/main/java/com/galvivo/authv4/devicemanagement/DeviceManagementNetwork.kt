/*
 * Builds and sends the device-management and SMS verification requests, one method per request
 * type, each filling a Protocol of that type inside apply and then dispatching it. Every method
 * starts the same way: when the account has an access token, the token goes into the Authorization
 * header and the account's vid and vid type become parameters, and the configured app id is added
 * in every case. Callback methods pass the response to the caller's listener from inside request's
 * callback, while deviceGet suspends and returns the response instead. The object keeps no state
 * between calls.
 */
package com.galvivo.authv4.devicemanagement

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.DeviceAdd
import com.prilerex.hiveprotocol.authv4.DeviceDelete
import com.prilerex.hiveprotocol.authv4.DeviceDeleteUser
import com.prilerex.hiveprotocol.authv4.DeviceGet
import com.prilerex.hiveprotocol.authv4.DeviceModifyUser
import com.prilerex.hiveprotocol.authv4.DeviceSetUser
import com.prilerex.hiveprotocol.authv4.SmsSend
import com.prilerex.hiveprotocol.authv4.SmsVerify
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle

object DeviceManagementNetwork {

    fun deviceAdd(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        deviceKey: String,
        deviceName: String,
        listener: (DeviceAdd.DeviceAddResponse) -> Unit
    ) {
        // Besides the caller's signature, key and name, the request reports the platform from
        // Platform.platform and the model from Android.deviceModel, so callers cannot choose those
        // two values.
        val request = Protocol<DeviceAdd>().apply {
            // With a null access token, the header and both identity parameters are left out
            // altogether rather than sent empty, and the request carries only the app id and the
            // method's own fields; every method below repeats this branch.
            account.accessToken?.let {
                setHeader(HiveKeys.KEY_Authorization, it)
                setParam(HiveKeys.KEY_player_id, account.vid)
                setParam(HiveKeys.KEY_vid_type, account.vidType)
            }
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_signature, signature)
            setParam(HiveKeys.KEY_device_key, deviceKey)
            setParam(HiveKeys.KEY_os, Platform.platform)
            setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            setParam(HiveKeys.KEY_device_name, deviceName)
        }
        // The listener receives only it.response, not the whole completed call object.
        request.request { listener(it.response) }
    }

    fun deviceDelete(
        account: HiveLifecycle.HiveAccount,
        deviceKey: String,
        listener: (DeviceDelete.DeviceDeleteResponse) -> Unit
    ) {
        // The device to remove is named by deviceKey alone; unlike deviceDeleteUser, no signature
        // is attached.
        val request = Protocol<DeviceDelete>().apply {
            account.accessToken?.let {
                setHeader(HiveKeys.KEY_Authorization, it)
                setParam(HiveKeys.KEY_player_id, account.vid)
                setParam(HiveKeys.KEY_vid_type, account.vidType)
            }
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_device_key, deviceKey)
        }
        request.request { listener(it.response) }
    }

    fun deviceDeleteUser(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        listener: (DeviceDeleteUser.DeviceDeleteUserResponse) -> Unit
    ) {
        // Beyond the shared identity fields, only the signature is attached; no device key or
        // device details go with it.
        val request = Protocol<DeviceDeleteUser>().apply {
            account.accessToken?.let {
                setHeader(HiveKeys.KEY_Authorization, it)
                setParam(HiveKeys.KEY_player_id, account.vid)
                setParam(HiveKeys.KEY_vid_type, account.vidType)
            }
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_signature, signature)
        }
        request.request { listener(it.response) }
    }

    suspend fun deviceGet(
        account: HiveLifecycle.HiveAccount
    ): DeviceGet.DeviceGetResponse {
        val request = Protocol<DeviceGet>().apply {
            account.accessToken?.let {
                setHeader(HiveKeys.KEY_Authorization, it)
                setParam(HiveKeys.KEY_player_id, account.vid)
                setParam(HiveKeys.KEY_vid_type, account.vidType)
            }
            setParam(HiveKeys.KEY_appid, Configuration.appId)
        }
        // Awaits request() and returns its response directly, so callers need a coroutine instead
        // of a listener.
        return request.request().response
    }

    fun deviceSetUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceSetUser.DeviceSetUserResponse) -> Unit
    ) {
        val request = Protocol<DeviceSetUser>().apply {
            account.accessToken?.let {
                setHeader(HiveKeys.KEY_Authorization, it)
                setParam(HiveKeys.KEY_player_id, account.vid)
                setParam(HiveKeys.KEY_vid_type, account.vidType)
            }
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            // The phone code and number are each added only when non-null and not blank, so a
            // phoneCode of "  " is dropped entirely, whereas deviceKey and deviceName below go to
            // setParam even when null.
            phoneCode?.takeIf(String::isNotBlank)?.let {
                setParam(HiveKeys.KEY_phone_code, it)
            }
            phoneNumber?.takeIf(String::isNotBlank)?.let {
                setParam(HiveKeys.KEY_phone_number, it)
            }
            setParam(HiveKeys.KEY_signature, signature)
            setParam(HiveKeys.KEY_device_key, deviceKey)
            setParam(HiveKeys.KEY_os, Platform.platform)
            setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            setParam(HiveKeys.KEY_device_name, deviceName)
        }
        request.request { listener(it.response) }
    }

    fun deviceModifyUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceModifyUser.DeviceModifyUserResponse) -> Unit
    ) {
        // Sets exactly the same parameters as deviceSetUser and differs only in the protocol type,
        // so a field added to one must be added to the other to keep them in step.
        val request = Protocol<DeviceModifyUser>().apply {
            account.accessToken?.let {
                setHeader(HiveKeys.KEY_Authorization, it)
                setParam(HiveKeys.KEY_player_id, account.vid)
                setParam(HiveKeys.KEY_vid_type, account.vidType)
            }
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            phoneCode?.takeIf(String::isNotBlank)?.let {
                setParam(HiveKeys.KEY_phone_code, it)
            }
            phoneNumber?.takeIf(String::isNotBlank)?.let {
                setParam(HiveKeys.KEY_phone_number, it)
            }
            setParam(HiveKeys.KEY_signature, signature)
            setParam(HiveKeys.KEY_device_key, deviceKey)
            setParam(HiveKeys.KEY_os, Platform.platform)
            setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            setParam(HiveKeys.KEY_device_name, deviceName)
        }
        request.request { listener(it.response) }
    }

    fun smsSend(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        useApi: String,
        listener: (SmsSend.SmsSendResponse) -> Unit
    ) {
        val request = Protocol<SmsSend>().apply {
            account.accessToken?.let {
                setHeader(HiveKeys.KEY_Authorization, it)
                setParam(HiveKeys.KEY_player_id, account.vid)
                setParam(HiveKeys.KEY_vid_type, account.vidType)
            }
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            // The same blank filter as in deviceSetUser applies here: a null or whitespace-only
            // phone code or number is not sent.
            phoneCode?.takeIf(String::isNotBlank)?.let {
                setParam(HiveKeys.KEY_phone_code, it)
            }
            phoneNumber?.takeIf(String::isNotBlank)?.let {
                setParam(HiveKeys.KEY_phone_number, it)
            }
            // The type parameter is the fixed literal DEVICE on every call, while useApi is
            // forwarded exactly as the caller gives it.
            setParam(HiveKeys.KEY_type, "DEVICE")
            setParam(HiveKeys.KEY_use_api, useApi)
        }
        request.request { listener(it.response) }
    }

    fun smsVerify(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        code: String,
        listener: (SmsVerify.SmsVerifyResponse) -> Unit
    ) {
        // Sends the code together with the signature; unlike smsSend, this request attaches no
        // phone code or number.
        val request = Protocol<SmsVerify>().apply {
            account.accessToken?.let {
                setHeader(HiveKeys.KEY_Authorization, it)
                setParam(HiveKeys.KEY_player_id, account.vid)
                setParam(HiveKeys.KEY_vid_type, account.vidType)
            }
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_signature, signature)
            setParam(HiveKeys.KEY_code, code)
        }
        request.request { listener(it.response) }
    }
}
