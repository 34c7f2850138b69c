/*
 * Connects the purchase layer to the Xiaomi game center SDK. marketConnect builds the helper,
 * checks that the SDK class loads and that product ids are set, and records the outcome in
 * isInitialized. A purchase first passes three guards: no purchase running, no restore running,
 * and a Xiaomi sign-in. It then calls miUniPay, and on success stores the payment details as a
 * pending TransactionInfo entry and returns a receipt. Restore rebuilds receipts from pending
 * Xiaomi entries without removing them; transactionFinish and transactionMultiFinish remove them
 * and reset both busy flags. marketConnect must run before purchase, because purchase reads the
 * lateinit helper.
 */
package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.IAPV4.IAPV4Type.XIAOMI_APPSTORE
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.standalone.HiveLifecycle
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnPayProcessListener
import org.json.JSONException
import org.json.JSONObject

object XiaomiStore: BaseMarketAPI() {

    private const val TAG : String = "XiaomiStore"
    /**
     * Set just before miUniPay is called; cleared in its callback or by either transaction finish
     * method, and checked by both purchase and restore.
     */
    private var isPurchasing = false
    /**
     * Set by restore when at least one Xiaomi transaction is pending; cleared by
     * finishRestoreTransaction or by either transaction finish method.
     */
    private var isRestoring = false

    // Created in marketConnect
    internal lateinit var xiaomiStoreHelper : XiaomiStoreHelper

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] $TAG marketConnect")

        // A fresh helper is built on every connect, and its init may start a Xiaomi login. It is
        // assigned before the checks below, so the field is set even when connecting fails.
        xiaomiStoreHelper = XiaomiStoreHelper()
        val markets = arrayListOf(XIAOMI_APPSTORE)

        // The SDK check comes first, so a missing SDK reports NOT_SUPPORTED even when pids are
        // set. The listener still receives the Xiaomi market list in every outcome.
        if (!xiaomiStoreHelper.checkXiaomiSDKAvailable()) {
            LoggerImpl.e("[HiveIAP] $TAG checkXiaomiSDKAvailable is false.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] $TAG initialize not supported market"
                ), markets
            )
            return
        }

        // Fails only when both the one-time and the subscription pid lists are empty; one
        // non-empty list is enough to connect.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] $TAG pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] $TAG pids is nothing"
                ), markets
            )
            return
        }

        for(marketPid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] $TAG pid : $marketPid")
        }

        isInitialized = true
        listener.onIAPV4MarketInfo(ResultAPI(), markets)
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] $TAG getProductInfo")
        // Xiaomi has no product query here, so the work goes to the base class's
        // internalProductInfo with an empty list.
        internalProductInfo(TAG, ArrayList(), listener)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // The checks run in a fixed order (purchasing, restoring, then sign-in), and each rejects
        // through onPurchaseFinish with a null receipt.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] $TAG purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] $TAG purchase error: now Purchasing!"
            ), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] $TAG purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] $TAG purchase error: now Restoring!"
            ), null, listener)
            return
        }

        // Reads the lateinit helper, so calling purchase before marketConnect throws
        // UninitializedPropertyAccessException.
        if (!xiaomiStoreHelper.checkMiLogin()) {
            LoggerImpl.e("[HiveIAP] $TAG purchase error: need Xiaomi SignIn")
            IAPV4Impl.onPurchaseFinish(ResultAPI(
                ResultAPI.INVALID_SESSION,
                ResultAPI.Code.IAPV4NeedSignIn, "[HiveIAP] $TAG purchase error: need Xiaomi SignIn"
            ), null, listener)
            return
        }

        LoggerImpl.v("[HiveIAP] $TAG purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] $TAG restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] $TAG restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] $TAG restore error: now Purchasing!"
            ), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] $TAG restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] $TAG restore error: now Restoring!"
            ), null, listener)
            return
        }

        // Any stored transaction with the Xiaomi market id sets the flag. For example, two Xiaomi
        // entries and one from another market set it once, and finishRestoreTransaction then
        // handles both Xiaomi entries.
        for (transactionInfo in TransactionInfo.get()) {
            when(transactionInfo.marketId) {
                XIAOMI_APPSTORE.value ->  {
                    isRestoring = true
                }
            }
        }
        // When nothing matched, isRestoring stays false and the listener gets RESTORE_NOT_OWNED
        // with no receipts.
        if (isRestoring) {
            finishRestoreTransaction(listener)
        } else {
            LoggerImpl.i("[HiveIAP] $TAG restore transaction is nothing")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                ResultAPI.RESTORE_NOT_OWNED,
                ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] $TAG restore HIVEIAP_RESTORE_NOT_OWNED"
            ), null, listener
            )
        }
    }

    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // Uses the base class lookup for the pid; a null result here sends the call to the
        // INVALID_PARAM branch below.
        val productInfo: IAPV4Product? = getProductInfo(marketPid)
        LoggerImpl.i("[HiveIAP] $TAG purchase marketPid: $marketPid")

        // A blank pid or an unknown product is rejected before isPurchasing is set, so a failed
        // request leaves the flag unchanged.
        if (marketPid.isNotBlank() && productInfo != null) {
            isPurchasing = true

            // Always buys a quantity of 1, and each call gets a new random cpOrderId.
            val miBuyInfo = xiaomiStoreHelper.createMiBuyInfo(marketPid, 1)
            // Read before payment starts; it may be null, and it is then stored in the JSON as is.
            val xiaomiUid = xiaomiStoreHelper.getXiaomiUid()
            LoggerImpl.v("[HiveIAP] $TAG internalPurchase cpOrderId ${miBuyInfo.cpOrderId}, xiaomiUid $xiaomiUid")

            // The payment result arrives later through finishPayProcess, so isPurchasing stays set
            // until that callback runs.
            MiCommplatform.getInstance().miUniPay(HiveActivity.recentActivity, miBuyInfo,
                object : OnPayProcessListener {
                    override fun finishPayProcess(i: Int) {
                        var result: ResultAPI
                        var receipt: XiaomiStoreReceipt? = null;
                        // 0 is a successful payment
                        if (i == 0) {
                            // This JSON becomes the stored receipt. A failing put is caught and
                            // printed, so the purchase still completes, carrying whatever keys
                            // were written before the failure.
                            val purchaseJson = JSONObject()
                            try {
                                put(purchaseJson, HiveKeys.KEY_cpOrderId, miBuyInfo.cpOrderId)
                                // A missing uid or vid on the current account is stored as an
                                // empty string, not omitted.
                                put(purchaseJson, HiveKeys.KEY_uid, HiveLifecycle.account.uid ?: "")
                                put(purchaseJson, HiveKeys.KEY_vid, HiveLifecycle.account.vid ?: "")
                                put(purchaseJson, HiveKeys.KEY_productCode, miBuyInfo.productCode)
                                put(purchaseJson, HiveKeys.KEY_xiaomiUid, xiaomiUid)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            // Parses the JSON just built. purchaseVid and the stored receipt
                            // string both come from this parsed object.
                            val purchaseInfo = XiaomiStorePurchaseInfo(purchaseJson.toString())

                            // Saving the transaction lets restore and transactionFinish rebuild
                            // the receipt later from the saved JSON string.
                            TransactionInfo.Transaction(XIAOMI_APPSTORE.value, marketPid).apply {
                                serverId = Configuration.getServerId()
                                this.additionalInfo = additionalInfo
                                purchaseVid = purchaseInfo.vid
                                this.receipt = purchaseInfo.originalJson
                                TransactionInfo.add(this)
                            }
                            receipt = XiaomiStoreReceipt(productInfo, purchaseInfo, additionalInfo)
                            result = ResultAPI()
                        } else {
                            // Any nonzero SDK code is a failure, reported as RESPONSE_FAIL with
                            // the code appended to the message and a null receipt.
                            result = ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] $TAG purchase failed. $i"
                            )
                        }
                        IAPV4Impl.onPurchaseFinish(result, receipt, listener)
                        // The flag is cleared only after the listener has been notified, in both
                        // branches.
                        isPurchasing = false
                    }
                })

        } else {
            LoggerImpl.w("[HiveIAP] $TAG purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] $TAG purchase error: need product info for market pid"
            ), null, listener
            )
        }
    }

    /**
     * Builds one receipt per pending Xiaomi transaction whose saved JSON parses and whose pid
     * still has product info. It leaves every entry in TransactionInfo, so repeated restores
     * return the same receipts until they are finished.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] $TAG finish restore transaction")

        val receiptList = ArrayList<IAPV4Receipt>()
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == XIAOMI_APPSTORE.value) {
                var response: XiaomiStorePurchaseInfo? = null
                try {
                    // A stored string that fails to parse is logged and skipped here; the
                    // transaction itself stays stored.
                    response = XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] $TAG invalid response data: $e")
                }
                val productInfo: IAPV4Product? = getProductInfo(transaction.marketPid)
                if (productInfo != null && response != null) {
                    // A null additionalInfo is passed on as an empty string.
                    receiptList.add(XiaomiStoreReceipt(productInfo, response, transaction.additionalInfo ?: ""))
                } else {
                    LoggerImpl.w("[HiveIAP] $TAG invalid response data")
                }
            }
        }

        // Empty when every Xiaomi entry failed parsing or the product lookup, even though restore
        // found pending entries.
        if(receiptList.isEmpty()) {
            LoggerImpl.i("[HiveIAP] $TAG restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(
                ResultAPI.RESTORE_NOT_OWNED,
                ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] $TAG restore not owned"
            ), null, restoreListener
            )
            return
        }

        // The flag is cleared on both exits, before the listener runs.
        isRestoring = false
        LoggerImpl.i("[HiveIAP] $TAG restore success: ${receiptList.size}")
        IAPV4Impl.onRestoreFinish(
            ResultAPI(
            ResultAPI.SUCCESS,
            ResultAPI.Code.Success, "[HiveIAP] $TAG restore success: ${receiptList.size}"
        ), receiptList, restoreListener)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] $TAG transactionFinish : $marketPid")
        var result: ResultAPI
        var receipt: XiaomiStoreReceipt? = null;

        // Looks up the single stored transaction for this market and pid; null means there is
        // nothing to finish.
        val transaction = TransactionInfo.get(XIAOMI_APPSTORE.value, marketPid)
        if (transaction != null) {
            var response: XiaomiStorePurchaseInfo? = null
            try {
                response = XiaomiStorePurchaseInfo(transaction.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] $TAG invalid transaction data: $e")
            }
            val productInfo: IAPV4Product? = getProductInfo(transaction.marketPid)
            // Succeeds only when the saved JSON parses and the product is known; otherwise the
            // result is RESPONSE_FAIL with a null receipt.
            if (productInfo != null && response != null) {
                LoggerImpl.dL("[HiveIAP] $TAG transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] $TAG transaction consume : ${transaction.marketPid}")
                result = ResultAPI()
                receipt = XiaomiStoreReceipt(productInfo, response, transaction.additionalInfo ?: "")
            } else {
                LoggerImpl.w("[HiveIAP] $TAG invalid transaction data")
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] $TAG invalid response data"
                )
            }
            // The record is removed whether or not it produced a receipt, so an unreadable entry
            // is not returned again by restore.
            TransactionInfo.remove(transaction)

        } else {
            LoggerImpl.w("[HiveIAP] $TAG transactionFinish consume - not owned purchase item : $marketPid")
            result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] $TAG transactionFinish - not owned purchase item : $marketPid"
            )
        }
        // Both flags are reset in every case, including when no transaction was found, so a finish
        // call also clears a pending purchase or restore state.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
    }

    /**
     * Applies the transactionFinish steps to each pid. The results and receipts lists line up
     * index by index with marketPidList; for example, pids [a, b] with only a stored give
     * [success, RESPONSE_FAIL] and [receipt, null].
     */
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.v("[HiveIAP] $TAG transactionMultiFinish")
        val results = ArrayList<ResultAPI>()
        val receipts = ArrayList<IAPV4Receipt?>()

        for (marketPid: String in marketPidList) {
            LoggerImpl.v("[HiveIAP] $TAG transactionMultiFinish : $marketPid")
            var result: ResultAPI
            var receipt: XiaomiStoreReceipt? = null

            val transaction = TransactionInfo.get(XIAOMI_APPSTORE.value, marketPid)
            if (transaction != null) {
                var response: XiaomiStorePurchaseInfo? = null
                try {
                    response = XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] $TAG invalid transaction data: $e")
                }
                val productInfo: IAPV4Product? = getProductInfo(transaction.marketPid)
                if (productInfo != null && response != null) {
                    LoggerImpl.dL("[HiveIAP] $TAG transaction consume : $transaction")
                    LoggerImpl.dR("[HiveIAP] $TAG transaction consume : ")
                    result = ResultAPI()
                    receipt = XiaomiStoreReceipt(productInfo, response, transaction.additionalInfo ?: "")
                } else {
                    LoggerImpl.w("[HiveIAP] $TAG invalid transaction data")
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] $TAG invalid response data"
                    )
                }
                TransactionInfo.remove(transaction)

            } else {
                LoggerImpl.w("[HiveIAP] $TAG transactionFinish consume - not owned purchase item : $marketPid")
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] $TAG transactionFinish - not owned purchase item : $marketPid"
                )
            }
            results.add(result)
            receipts.add(receipt)
        }
        // Reset once after the whole list, in every case, even for an empty marketPidList.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionMultiFinish(results, marketPidList, receipts, listener)
    }
}
