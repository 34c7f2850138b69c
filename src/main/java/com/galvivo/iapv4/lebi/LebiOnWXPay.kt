package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galvivo.analytics.logger.LoggerImpl
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat Pay for Lebi top-ups: [pay] sends an order to WeChat, and WeChat's answer comes back through
 * WXPayEntryActivity ([onActivityCreated], [onActivityNewIntent]) to the order's callback. One order at a time.
 */
object LebiOnWXPay : IWXAPIEventHandler {
    private var api: IWXAPI? = null
    private var pending: ((Int) -> Unit)? = null

    /**
     * Sends the order [order] (appid, partnerid, prepayid, package, noncestr, timestamp, sign) to WeChat; [onResult]
     * gets WeChat's errCode (0 paid, -2 cancelled). False when WeChat did not take the order.
     */
    fun pay(context: Context, order: Map<String, String>, onResult: (Int) -> Unit): Boolean {
        val req = PayReq().apply {
            appId = order["appid"]
            partnerId = order["partnerid"]
            prepayId = order["prepayid"]
            packageValue = order["package"]
            nonceStr = order["noncestr"]
            timeStamp = order["timestamp"]
            sign = order["sign"]
        }
        // Made with the order's appid and kept, so the answer is read by the same instance that
        // sent the order.
        val wxApi = WXAPIFactory.createWXAPI(context.applicationContext, req.appId)
        wxApi.registerApp(req.appId)
        api = wxApi
        // Stored before sending, so the callback is in place whenever the answer arrives.
        pending = onResult
        val sent = wxApi.sendReq(req)
        LoggerImpl.i("[HiveIAP] LebiOnWXPay pay ${req.prepayId}: sent $sent")
        // An order WeChat refused leaves no callback behind for a later answer to call.
        if (!sent) pending = null
        return sent
    }

    /** WXPayEntryActivity was started with WeChat's answer. */
    fun onActivityCreated(activity: Activity) {
        handle(activity, activity.intent)
    }

    /** WXPayEntryActivity received WeChat's answer again. */
    fun onActivityNewIntent(intent: Intent) {
        // Unlike handle, this makes no api of its own: without an order sent, the intent is not
        // read.
        val wxApi = api
        if (wxApi == null) {
            LoggerImpl.w("[HiveIAP] LebiOnWXPay answer without an order")
            return
        }
        wxApi.handleIntent(intent, this)
    }

    private fun handle(context: Context, intent: Intent) {
        // With no order sent, an api without an appid is made just to read the intent. onResp then
        // finds nothing pending and logs it.
        val wxApi = api ?: WXAPIFactory.createWXAPI(context.applicationContext, null).also { api = it }
        if (!wxApi.handleIntent(intent, this)) LoggerImpl.w("[HiveIAP] LebiOnWXPay not an answer of WeChat")
    }

    override fun onReq(req: BaseReq) {
        LoggerImpl.i("[HiveIAP] LebiOnWXPay request from WeChat ignored: ${req.type}")
    }

    override fun onResp(resp: BaseResp) {
        LoggerImpl.i("[HiveIAP] LebiOnWXPay answer: type ${resp.type}, errCode ${resp.errCode}")
        // Answers of other types leave the pending callback in place.
        if (resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) return
        val callback = pending
        // Cleared before the call, so each order's callback runs at most once.
        pending = null
        callback?.invoke(resp.errCode) ?: LoggerImpl.w("[HiveIAP] LebiOnWXPay pay answer without an order")
    }
}
