package com.galvivo.repayment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.repayment.RepaymentUi
import com.galvivo.ui.repayment.model.RepaymentItem
import com.galvivo.ui.repayment.model.RepaymentListener
import com.galvivo.ui.repayment.model.RepaymentState
import com.galvivo.ui.repayment.source.RepaymentSource
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.iapv4.IapV4
import org.json.JSONObject

/**
 * The repayment a refunded player must make before playing on. [show] asks the IAP server for the player's refund
 * information; while a refunded purchase is not repaid, it shows the repayment screen (RepaymentUi) over [activity].
 * A purchase is repaid by buying its product again in the market in use (the first market IAPV4 connected; connected
 * here if the game has not) and having the server verify the purchase as that repayment
 * (`UrlManager.IapV4Verify.verifyRepayment`); the purchase is then finished, so the game never grants it.
 */
class Repayment(private val activity: Activity) {
    /** Runs the repayment over [activity] and calls [onDone] (main thread) when the player may go on. */
    fun show(onDone: () -> Unit) {
        LoggerImpl.i("[Repayment] show over ${activity::class.java.simpleName}")
        // Asks the IAP server for the player's refund information, keyed by vid and uid. A failed
        // request is only logged, and the market is never connected.
        Protocol(IapV4("refund_info", UrlManager.IapV4.refundInfo, player())).request { request ->
            if (!request.response.isSuccess()) {
                LoggerImpl.w("[Repayment] refund info failed: ${request.response.resultCode} ${request.response.resultMessage}")
                return@request
            }
            val refundInfo = request.response.contentJSONObject
            // The market is connected only after the refund information arrives, so a player with
            // nothing to repay still goes through product listing. selectedMarketId is -1 when no
            // market connects.
            connectMarket { selectedMarketId ->
                val source = RepaymentSource(activity, refundInfo, selectedMarketId, UrlManager.CustomerCenter.inquiry, ::repay)
                // When every refunded purchase is already repaid, the screen never opens and
                // onDone runs at once.
                if (source.isFullComplete) {
                    LoggerImpl.i("[Repayment] nothing left to repay")
                    onDone()
                    return@connectMarket
                }
                val ui = RepaymentUi(activity, source)
                // This is set before the screen shows, so every state change a repayment makes
                // redraws the list.
                source.onChanged = { ui.refresh() }
                ui.show(object : RepaymentListener {
                    override fun onInquiry(url: String) {
                        LoggerImpl.i("[Repayment] inquiry: $url")
                        try {
                            // The inquiry page opens in whatever app handles the URL. When no app
                            // handles it, the failure is only logged and the repayment screen
                            // stays.
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                            LoggerImpl.w("[Repayment] no browser for the inquiry page: $e")
                        }
                    }

                    override fun onStartGame() {
                        LoggerImpl.i("[Repayment] every purchase repaid: start game")
                        onDone()
                    }

                    override fun onDestroy() {
                        LoggerImpl.w("[Repayment] the screen closed before the purchases were repaid")
                    }
                })
            }
        }
    }

    private fun player(): JSONObject = JSONObject().apply {
        put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        put(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
    }

    /**
     * The market in use for [done]: the first connected one, after listing its products (a market sells only what it
     * has listed); -1 when no market connects.
     */
    private fun connectMarket(done: (Int) -> Unit) {
        fun listProducts(type: IAPV4Type) {
            IAPV4Impl.getProductInfo(object : IAPV4ProductInfoListener {
                override fun onIAPV4ProductInfo(result: ResultAPI, productInfoList: ArrayList<IAPV4Product>?) {
                    if (result.isFailure) LoggerImpl.w("[Repayment] product info of $type failed: $result")
                    // done always gets the market id, even when listing fails. A failed listing is
                    // only logged, and the purchase itself will then fail.
                    done(type.value)
                }
            })
        }
        // A market the game already connected is reused. marketConnect runs only when none is
        // connected.
        val connected = IAPV4Impl.getMarketConnectedList().firstOrNull()
        if (connected != null) return listProducts(connected)
        IAPV4Impl.marketConnect(object : IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPV4Type>?) {
                // The connected list is read again, not iapTypeList, so the market picked is
                // chosen the same way as on the path above.
                val type = IAPV4Impl.getMarketConnectedList().firstOrNull()
                if (result.isFailure || type == null) {
                    LoggerImpl.w("[Repayment] no market to repay in: $result")
                    return done(-1)
                }
                listProducts(type)
            }
        })
    }

    /**
     * Buys [item]'s product again in the market in use, has the server verify the purchase as its repayment and
     * finishes it; [done] gets the item's state afterwards (unchanged when the purchase or verification failed).
     */
    private fun repay(item: RepaymentItem, done: (RepaymentState) -> Unit) {
        IAPV4Impl.purchase(item.marketPid, null, object : IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?) {
                if (result.isFailure || receipt == null) {
                    LoggerImpl.w("[Repayment] purchase of ${item.marketPid} failed: $result")
                    // A failed or cancelled purchase leaves the item's state unchanged, so the
                    // player can try again.
                    return done(item.state)
                }
                verifyRepayment(item, receipt) { state ->
                    if (state != RepaymentState.Complete) return@verifyRepayment done(state)
                    IAPV4Impl.transactionFinish(item.marketPid, object : IAPV4TransactionFinishListener {
                        override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                            // A failure to finish is only logged, and the item still counts as
                            // Complete.
                            if (result.isFailure) LoggerImpl.w("[Repayment] finishing $marketPid failed: $result")
                            done(state)
                        }
                    })
                }
            }
        })
    }

    private fun verifyRepayment(item: RepaymentItem, receipt: IAPV4Receipt, done: (RepaymentState) -> Unit) {
        val params = player().apply {
            put("refund_id", item.refundId)
            // The market comes from the receipt, which is the market that actually sold the
            // product.
            put("market_id", receipt.type.value)
            put(HiveKeys.KEY_market_pid, receipt.product.marketPid)
            put(HiveKeys.KEY_receipt, receipt.hiveiapReceipt)
            put(HiveKeys.KEY_server_id, Configuration.serverId)
        }
        Protocol(IapV4("verify_repayment", UrlManager.IapV4Verify.verifyRepayment, params)).request { request ->
            if (!request.response.isSuccess()) {
                LoggerImpl.w("[Repayment] repayment of ${item.refundId} not verified: ${request.response.resultCode} ${request.response.resultMessage}")
                // When the server does not verify, the item keeps its current state.
                return@request done(item.state)
            }
            done(RepaymentState.fromServer(request.response.contentJSONObject.optString("state")))
        }
    }
}
