// Stand-in for the Xiaomi game SDK (com.xiaomi.gamecenter.sdk), which needs the Xiaomi game center and cannot be had
// here: the members the Xiaomi market calls (login state and account, miLogin, miUniPay). The "store" is in memory.
// miLogin signs in the Xiaomi account of the device (its uid derived from the app's package), unless a test's own
// call (StandInXiaomi.refuseLogin) makes it refuse. miUniPay ends cancelled with nothing paid unless a test's own call
// (StandInXiaomi.payNext) sets the next payment to pay; a paid order is first sent to the game's Xiaomi callback
// address, as Xiaomi's server does. Answers arrive on the main thread.
package com.xiaomi.gamecenter.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.UrlManager
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/** The stand-in store's state, which a test may set. */
object StandInXiaomi {
    private var payNext = false
    private var refuseLogin = false

    /** Xiaomi's order ids of the paid orders, by the game's cpOrderId. */
    val paid = java.util.concurrent.ConcurrentHashMap<String, String>()

    @Synchronized
    fun payNext() {
        payNext = true
    }

    /** miLogin is cancelled by the player from now on. */
    @Synchronized
    fun refuseLogin() {
        refuseLogin = true
    }

    /** Nothing paid, nobody signed in, the next payment is cancelled. */
    @Synchronized
    fun reset() {
        payNext = false
        refuseLogin = false
        paid.clear()
        MiCommplatform.getInstance().miAccountInfo = null
    }

    @Synchronized
    internal fun takePayNext(): Boolean = payNext.also { payNext = false }

    @Synchronized
    internal fun refusesLogin(): Boolean = refuseLogin
}

interface OnPayProcessListener {
    fun finishPayProcess(code: Int)
}

interface OnLoginProcessListener {
    fun finishLoginProcess(code: Int, accountInfo: MiAccountInfo?)
}

class MiCommplatform private constructor() {
    private val main = Handler(Looper.getMainLooper())

    /** The signed-in Xiaomi account, null when nobody is signed in. */
    @Volatile
    var miAccountInfo: MiAccountInfo? = null
        internal set

    /** Signs in the device's Xiaomi account: code 0 with the account, or -102 when the player cancels. */
    fun miLogin(activity: Activity, listener: OnLoginProcessListener) {
        if (StandInXiaomi.refusesLogin()) {
            main.post { listener.finishLoginProcess(MI_LOGIN_CANCEL, null) }
            return
        }
        val uid = MessageDigest.getInstance("SHA-256").digest(activity.packageName.toByteArray())
            .take(6).joinToString("") { "%02d".format((it.toInt() and 0xff) % 100) }
        val account = MiAccountInfo(uid)
        miAccountInfo = account
        main.post { listener.finishLoginProcess(MI_LOGIN_SUCCESS, account) }
    }

    /**
     * Pays [buyInfo] for the signed-in account when a test set it (Xiaomi's server tells the game's callback address
     * first), else ends cancelled (-18004). Without a signed-in account the payment fails (-18006).
     */
    fun miUniPay(activity: Activity, buyInfo: MiBuyInfo, listener: OnPayProcessListener) {
        val account = miAccountInfo
        val pay = StandInXiaomi.takePayNext()
        when {
            account == null -> main.post { listener.finishPayProcess(MI_PAY_NEED_LOGIN) }
            !pay -> main.post { listener.finishPayProcess(MI_PAY_CANCEL) }
            else -> Thread {
                val orderId = "mi-" + UUID.randomUUID()
                val notice = JSONObject().put("cpOrderId", buyInfo.cpOrderId).put("orderId", orderId)
                    .put("productCode", buyInfo.productCode).put("productCount", buyInfo.count).put("uid", account.uid)
                    .put("orderStatus", "TRADE_SUCCESS")
                val accepted = runCatching { notify(UrlManager.ChinaMarketCallbackUrl.xiaomi, notice) }.getOrDefault(false)
                if (accepted) StandInXiaomi.paid[buyInfo.cpOrderId] = orderId
                main.post { listener.finishPayProcess(if (accepted) MI_PAY_SUCCESS else MI_PAY_FAIL) }
            }.start()
        }
    }

    /** Xiaomi's server tells the game's server (its callback address registered with Xiaomi) of a paid order. */
    private fun notify(url: String, body: JSONObject): Boolean {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val answer = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        return connection.responseCode == 200 && JSONObject(answer).optInt("errcode") == 200
    }

    companion object {
        const val MI_LOGIN_SUCCESS = 0
        const val MI_LOGIN_CANCEL = -102
        const val MI_PAY_SUCCESS = 0
        const val MI_PAY_FAIL = -18003
        const val MI_PAY_CANCEL = -18004
        const val MI_PAY_NEED_LOGIN = -18006

        private val instance = MiCommplatform()

        @JvmStatic
        fun getInstance(): MiCommplatform = instance

        @JvmStatic
        fun isIsLoggedIn(): Boolean = instance.miAccountInfo != null
    }
}
