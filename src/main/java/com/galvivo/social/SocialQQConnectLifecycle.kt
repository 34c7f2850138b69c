/*
 * Runs inside a hosting activity. onCreate starts the QQ login. onActivityResult forwards QQ's
 * results to the provider, which then calls the login listener. That listener answers and finishes
 * the activity. onDestroy answers a cancel, and the answered flag lets only the first answer reach
 * the listener.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderQQ
import org.json.JSONObject

/**
 * The screen of SocialQQImpl.connect: logs in to QQ from the hosting activity (QQ's login screen answers it) and
 * hands the QQ token and open id to the listener, then closes.
 */
internal class SocialQQConnectLifecycle(
    private val providerQQ: AuthV4ProviderQQ,
    private val listener: SocialQQImpl.SocialQQListener
) : com.galvivo.ui.OnActivityLifecycle() {
    private var answered = false

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        providerQQ.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) {
                // On success the data holds the token (empty when the provider has none) and the
                // provider user id as openId; on failure it is null.
                val data = if (result.isSuccess) {
                    JSONObject().put("token", providerQQ.getUserToken() ?: "").put("openId", providerQQ.myProviderInfo.providerUserId)
                } else null
                answer(result, data)
                activity.finish()
            }
        })
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with request codes the provider does not recognize are ignored.
        if (providerQQ.isRequestCode(requestCode)) providerQQ.onResult(requestCode, resultCode, data)
    }

    override fun onDestroy(activity: Activity) {
        // After a login answer, finish leads here, and this cancel is dropped because answered is
        // already true.
        answer(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelConnect, "QQ connect screen closed"), null)
    }

    private fun answer(result: ResultAPI, data: JSONObject?) {
        if (answered) return
        answered = true
        LoggerImpl.d("[SocialQQImpl]", "connect: $result")
        listener.onComplete(result, data)
    }
}
