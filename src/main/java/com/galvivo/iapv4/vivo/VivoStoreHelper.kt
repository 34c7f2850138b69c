package com.galvivo.iapv4.vivo

import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.vivo.unionsdk.open.VivoAccountCallback
import com.vivo.unionsdk.open.VivoPayInfo
import com.vivo.unionsdk.open.VivoUnionSDK

/**
 * Thin wrapper over the vivo union SDK calls used by VivoStore. Creating it (on marketConnect) starts the SDK with
 * the game's vivo app id and signs the player in to vivo: the account's openId is kept in
 * Configuration.chinaMarketVivoOpenId, which the miss-order queries use.
 */
internal class VivoStoreHelper {

    /**
     * The game's vivo app id must already be in Configuration here, since the SDK is started with
     * it before anything else.
     */
    init {
        VivoUnionSDK.initSdk(HiveCoreInitProvider.initContext, Configuration.chinaMarketVivoAppId, false)
        // No game Activity yet (recentActivity throws IllegalStateException) is treated like a
        // null Activity, so construction still succeeds and only the login is skipped.
        val activity = try {
            HiveActivity.recentActivity
        } catch (e: IllegalStateException) {
            null
        }
        if (activity == null) {
            LoggerImpl.w("[HiveIAP] VivoStoreHelper vivo login needs a game Activity")
        } else {
            // Registered before login so the result of this login has a callback to reach.
            VivoUnionSDK.registerAccountCallback(activity, object : VivoAccountCallback {
                override fun onVivoAccountLogin(userName: String, openId: String, authToken: String) {
                    LoggerImpl.i("[HiveIAP] VivoStoreHelper vivo login: $userName")
                    Configuration.chinaMarketVivoOpenId = openId
                }

                override fun onVivoAccountLogout(code: Int) {
                    LoggerImpl.i("[HiveIAP] VivoStoreHelper vivo logout: $code")
                    // Cleared on logout so the miss-order queries do not go on using the previous
                    // account's openId.
                    Configuration.chinaMarketVivoOpenId = ""
                }

                // A cancelled login leaves chinaMarketVivoOpenId as it was.
                override fun onVivoAccountLoginCancel() {
                    LoggerImpl.w("[HiveIAP] VivoStoreHelper vivo login cancelled")
                }
            })
            VivoUnionSDK.login(activity)
        }
    }

    /** Whether the vivo union SDK is in the build. */
    fun checkVivoSDKAvailable(): Boolean = try {
        // A missing class throws ClassNotFoundException, which is an Exception, so the answer is
        // false.
        Class.forName("com.vivo.unionsdk.open.VivoUnionSDK")
        true
    } catch (ignored: Exception) {
        false
    }

    /** Tells vivo the order [transNo] was delivered, so it is no longer reported as missed. */
    fun reportOrderComplete(transNo: String, isReOrder: Boolean) {
        LoggerImpl.i("[HiveIAP] VivoStoreHelper reportOrderComplete $transNo isReOrder $isReOrder")
        // The SDK takes a list of orders, so this reports exactly one order per call.
        VivoUnionSDK.reportOrderComplete(listOf(transNo), isReOrder)
    }

    /** The order for payV2, signed by the game's server ([signature]); [extInfo] carries the market pid. */
    fun createPayInfo(appId: String, cpOrderNumber: String, productName: String, productDesc: String, orderAmount: String,
                      notifyUrl: String, extInfo: String, signature: String): VivoPayInfo =
        VivoPayInfo.Builder()
            .setAppId(appId)
            .setCpOrderNo(cpOrderNumber)
            .setProductName(productName)
            .setProductDesc(productDesc)
            .setOrderAmount(orderAmount)
            .setNotifyUrl(notifyUrl)
            .setExtInfo(extInfo)
            .setVivoSignature(signature)
            .build()
}
