// Stand-in for the vivo union SDK (com.vivo.unionsdk.open), which needs the vivo app store and cannot be had here:
// the members the vivo market calls (init, account login, payV2, the miss-order query and report). The "store" is
// in memory. Login gives an openId derived from the app id and package it was set up with. payV2 ends cancelled (-1)
// with nothing paid, unless a test's own call (StandInVivo.payNext) sets the next payment to pay; a paid order is sent
// to the order's notify_url as vivo's server does, and stays "missed" (offered by queryMissOrderResult) until
// reportOrderComplete. Answers arrive on the main thread.
package com.vivo.unionsdk.open

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/** The stand-in store's state, which a test may set. */
object StandInVivo {
    private var payNext = false
    private var loseNextCallback = false

    /** Paid orders by transNo, with the openId that paid; [completed] holds those reported complete. */
    val paid = LinkedHashMap<String, Pair<String, OrderResultInfo>>()
    val completed: MutableSet<String> = LinkedHashSet()

    /**
     * The next payV2 pays. With [callbackLost] the payment goes through but its callback never reaches the app (as
     * when the app dies during payment); the order then waits for queryMissOrderResult.
     */
    @Synchronized
    fun payNext(callbackLost: Boolean = false) {
        payNext = true
        loseNextCallback = callbackLost
    }

    @Synchronized
    fun reset() {
        payNext = false
        loseNextCallback = false
        paid.clear()
        completed.clear()
    }

    @Synchronized
    internal fun takeNext(): Pair<Boolean, Boolean> = (payNext to loseNextCallback).also {
        payNext = false
        loseNextCallback = false
    }
}

interface VivoPayCallback {
    fun onVivoPayResult(resultCode: Int, orderResultInfo: OrderResultInfo)
}

interface MissOrderEventHandler {
    fun process(list: MutableList<*>?)
}

interface VivoAccountCallback {
    fun onVivoAccountLogin(userName: String, openId: String, authToken: String)
    fun onVivoAccountLogout(code: Int)
    fun onVivoAccountLoginCancel()
}

/** One order as vivo reports it; readable as properties or through the getters. */
class OrderResultInfo(transNo: String, cpOrderNumber: String, val productPrice: String) {
    @get:JvmName("transNo")
    val transNo: String = transNo

    @get:JvmName("cpOrderNumber")
    val cpOrderNumber: String = cpOrderNumber

    fun getTransNo(): String = transNo

    fun getCpOrderNumber(): String = cpOrderNumber

    override fun toString() = "OrderResultInfo(transNo=$transNo, cpOrderNumber=$cpOrderNumber, productPrice=$productPrice)"
}

class VivoPayInfo private constructor(
    val appId: String, val cpOrderNo: String, val productName: String, val productDesc: String,
    val orderAmount: String, val notifyUrl: String, val extInfo: String, val vivoSignature: String, val extUid: String?
) {
    class Builder {
        private var appId = ""
        private var cpOrderNo = ""
        private var productName = ""
        private var productDesc = ""
        private var orderAmount = ""
        private var notifyUrl = ""
        private var extInfo = ""
        private var signature = ""
        private var extUid: String? = null
        fun setAppId(value: String) = apply { appId = value }
        fun setCpOrderNo(value: String) = apply { cpOrderNo = value }
        fun setProductName(value: String) = apply { productName = value }
        fun setProductDesc(value: String) = apply { productDesc = value }
        fun setOrderAmount(value: String) = apply { orderAmount = value }
        fun setNotifyUrl(value: String) = apply { notifyUrl = value }
        fun setExtInfo(value: String) = apply { extInfo = value }
        fun setVivoSignature(value: String) = apply { signature = value }
        fun setExtUid(value: String?) = apply { extUid = value }
        fun build() = VivoPayInfo(appId, cpOrderNo, productName, productDesc, orderAmount, notifyUrl, extInfo, signature, extUid)
    }

    override fun toString() = "VivoPayInfo(appId=$appId, cpOrderNo=$cpOrderNo, orderAmount=$orderAmount, extInfo=$extInfo)"
}

object VivoUnionSDK {
    private val main = Handler(Looper.getMainLooper())
    private var appId: String? = null
    private var packageName = ""
    private var accountCallback: VivoAccountCallback? = null
    private var missOrderHandler: MissOrderEventHandler? = null
    private var openId: String? = null

    @JvmStatic
    fun initSdk(context: Context, appId: String, isDebug: Boolean) {
        this.appId = appId
        packageName = context.packageName
    }

    @JvmStatic
    fun registerAccountCallback(activity: Activity, callback: VivoAccountCallback) {
        accountCallback = callback
    }

    /** Signs the player in to the app's vivo account: the openId follows from the app id and package. */
    @JvmStatic
    fun login(activity: Activity) {
        val callback = accountCallback
        val app = appId
        if (app == null) {
            main.post { callback?.onVivoAccountLoginCancel() }
            return
        }
        val id = MessageDigest.getInstance("SHA-256").digest("$app/$packageName".toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
        openId = id
        main.post { callback?.onVivoAccountLogin("vivo-$id", id, "token-$id") }
    }

    @JvmStatic
    fun registerMissOrderEventHandler(context: Context, handler: MissOrderEventHandler) {
        missOrderHandler = handler
    }

    /** Hands the paid orders of [openId] not yet reported complete to the miss-order handler, in one batch. */
    @JvmStatic
    fun queryMissOrderResult(openId: String) {
        val missed = synchronized(StandInVivo) {
            StandInVivo.paid.values.filter { it.first == openId && it.second.transNo !in StandInVivo.completed }.map { it.second }
        }
        if (missed.isEmpty()) return
        val handler = missOrderHandler ?: return
        main.post { handler.process(missed.toMutableList()) }
    }

    @JvmStatic
    fun reportOrderComplete(transNoList: List<String>, isReOrder: Boolean) {
        synchronized(StandInVivo) { StandInVivo.completed.addAll(transNoList) }
    }

    /**
     * Pays the order when a test set it (the order's notify_url hears of it first, as from vivo's server), else ends
     * cancelled. An order without a signature or app id fails (-100), as vivo refuses it.
     */
    @JvmStatic
    fun payV2(activity: Activity, payInfo: VivoPayInfo, callback: VivoPayCallback) {
        val (pay, lose) = StandInVivo.takeNext()
        if (payInfo.vivoSignature.isEmpty() || payInfo.appId != appId) {
            main.post { callback.onVivoPayResult(-100, OrderResultInfo("", payInfo.cpOrderNo, payInfo.orderAmount)) }
            return
        }
        if (!pay) {
            main.post { callback.onVivoPayResult(-1, OrderResultInfo("", payInfo.cpOrderNo, payInfo.orderAmount)) }
            return
        }
        val order = OrderResultInfo("vivo-" + UUID.randomUUID(), payInfo.cpOrderNo, payInfo.orderAmount)
        val payer = openId ?: ""
        Thread {
            val notice = JSONObject()
                .put("appId", payInfo.appId).put("cpOrderNumber", payInfo.cpOrderNo).put("orderNumber", order.transNo)
                .put("orderAmount", payInfo.orderAmount).put("extInfo", payInfo.extInfo).put("cpSignature", payInfo.vivoSignature)
                .put("tradeStatus", "0000")
            val accepted = runCatching { notify(payInfo.notifyUrl, notice) }.getOrDefault(false)
            if (accepted) synchronized(StandInVivo) { StandInVivo.paid[order.transNo] = payer to order }
            if (!lose) main.post { callback.onVivoPayResult(if (accepted) 0 else -100, order) }
        }.start()
    }

    /** vivo's server tells the game's server of a paid order; the order goes through when it answers "success". */
    private fun notify(url: String, body: JSONObject): Boolean {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val answer = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        return connection.responseCode == 200 && answer.trim() == "success"
    }
}
