/*
 * Continues a LebiStore purchase once the balance for it is known. onIAPBalance looks up the
 * product for pid. If the balance request failed or the product is missing, it reports the error
 * and clears LebiStore.isPurchasing. If the price exceeds the balance, it opens a charge dialog
 * inside a HiveUiActivity. Otherwise it buys through mHelper and, on the handler thread, records a
 * successful receipt before finishing the transaction.
 */
package com.galvivo.iapv2.lebi

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv4.lebi.LebiStoreChargeDialog
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import unnamed.IAPV2Impl

internal class LebiStorePurchaseBalanceListener(private val pid: String,
                                                private val listener: IAPV2Impl.InternalPurchaseListener,
                                                private val handler: Handler)
    : IAP.IAPBalanceInfoListener {

    override fun onIAPBalance(result: ResultAPI, balance: Int) {
        val productInfo = LebiStore.getProductInfo(pid)
        val marketPid = productInfo?.marketPid
        val price = productInfo?.price ?: 0.0

        LoggerImpl.i("[HiveIAP] LebiStore purchase marketPid: $marketPid")

        // With no product info the price would fall back to 0.0 and the purchase would go ahead,
        // and a failed balance request gives no balance, so either stops here with its error and
        // clears the purchasing flag.
        if (result.isFailure || marketPid.isNullOrBlank() || productInfo == null) {
            LoggerImpl.w("[HiveIAP] LebiStore purchase error: balance $result, market pid: $marketPid")
            // A failed balance result is passed on unchanged; otherwise the missing product or
            // market pid is reported as INVALID_PARAM with IAPNeedShopInitialize.
            IAPV2Impl.onPurchaseFinish(if (result.isFailure) result else ResultAPI(ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPNeedShopInitialize, "[HiveIAP] LebiStore purchase error: need product info for market pid"),
                    null, listener)
            LebiStore.isPurchasing = false
            return
        }

        LoggerImpl.i("[HiveIAP] LebiStore purchase - productPrice : $price, balance : $balance")

        // Price is a Double and balance an Int, so price 100.5 against balance 100 goes to
        // charging, while equal values purchase directly.
        if (price > balance) {
            // show chargeDialog
            val intent = Intent().apply { putExtra("hive_ui_activity_orientation",
                    if (Util.isPortrait(HiveActivity.getRecentActivity()))
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    else
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) }
            // The orientation extra picks sensor portrait or landscape to match the recent
            // activity, and the launched activity's lifecycle owns the charge dialog.
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, object : OnActivityLifecycle() {
                lateinit var dialog: LebiStoreChargeDialog

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    // PurchaseChargeListener carries this purchase's pid, marketPid, listener and
                    // handler into the charge flow.
                    dialog = LebiStoreChargeDialog(activity, balance,
                            LebiStore.PurchaseChargeListener(activity, pid, marketPid, listener, handler))
                    dialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    if (!isCalledFinish)
                        dialog.dismiss()
                    super.onDestroy(activity)
                }
            })
        } else {
            // purchase
            LebiStore.mHelper.purchase(pid, marketPid, listener.additionalInfo) { result, pid, marketPid, additionalInfo, info ->
                handler.post {
                    // The helper's callback is posted onto handler, and only a success with
                    // non-null info stores a Transaction.
                    if (result.isSuccess && info != null) {
                        IAPV2Impl.TransactionInfo.add(IAPV2Impl.TransactionInfo.Transaction().apply {
                            marketId = IAP.IAPType.HIVE_LEBI.value
                            this.marketPid = marketPid
                            gamePid = pid
                            serverId = ConfigurationImpl.serverId
                            this.additionalInfo = additionalInfo
                            // The receipt is the purchase info's originalJson, saved alongside the
                            // server id from configuration.
                            receipt = info.originalJson
                        })
                    }
                    // Called on success and failure alike, handing the result and info to
                    // LebiStore to finish.
                    LebiStore.finishPurchaseTransaction(result, pid, marketPid, info, listener)
                }
            }
        }
    }
}
