/*
 * Wraps the Xiaomi SDK calls that XiaomiStore needs: building a buy request with a fresh order id,
 * reading the signed-in uid and login state, and probing for the SDK class. It implements the SDK
 * pay and login listener interfaces with empty callbacks, so the login started here reports
 * nothing back, and sign-in is checked later through checkMiLogin.
 */
package com.galvivo.iapv4.xiaomi

import com.galvivo.HiveActivity
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener
import com.xiaomi.gamecenter.sdk.OnPayProcessListener
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo
import java.util.UUID

internal class XiaomiStoreHelper : OnPayProcessListener, OnLoginProcessListener {

    /**
     * Created on marketConnect: signs the player in to Xiaomi with this helper as the login listener, unless a Xiaomi
     * account is signed in already; purchase then reads the sign-in through checkMiLogin.
     */
    init {
        // recentActivity can throw IllegalStateException; that case is treated as having no
        // activity, and login is skipped.
        val activity = try {
            HiveActivity.recentActivity
        } catch (e: IllegalStateException) {
            null
        }
        if (activity != null && !MiCommplatform.isIsLoggedIn()) {
            MiCommplatform.getInstance().miLogin(activity, this)
        }
    }

    internal fun createMiBuyInfo(productCode: String, count: Int): MiBuyInfo {
        val miBuyInfo = MiBuyInfo()
        miBuyInfo.productCode = productCode
        miBuyInfo.count = count;
        // A random UUID per call gives each purchase its own cpOrderId, which is stored in the
        // receipt JSON.
        miBuyInfo.cpOrderId = UUID.randomUUID().toString()
        return miBuyInfo
    }

    internal fun getXiaomiUid(): String? {
        // Returns null when the SDK holds no account info, for example before sign-in completes.
        val miAccountInfo = MiCommplatform.getInstance().miAccountInfo ?: return null
        return miAccountInfo.uid
    }

    internal fun checkMiLogin(): Boolean {
        return MiCommplatform.isIsLoggedIn()
    }

    internal fun checkXiaomiSDKAvailable() : Boolean {
        return try {
            // Only checks that the SDK class can be loaded; any exception, such as
            // ClassNotFoundException, yields false.
            Class.forName("com.xiaomi.gamecenter.sdk.MiCommplatform")
            true
        } catch (ignored: Exception) {
            false
        }
    }

    override fun finishLoginProcess(resultCode: Int, accountInfo: MiAccountInfo?) {
    }

    override fun finishPayProcess(resultCode: Int) {
    }
}
