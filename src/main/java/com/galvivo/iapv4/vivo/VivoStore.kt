/*
 * Connects the in-app purchase flow to the vivo union payment SDK through one shared object.
 * marketConnect registers a missed-order handler and checks that the SDK is available and that
 * product ids exist. A purchase asks the server for a signature, opens the vivo pay screen and
 * stores a successful result as a Transaction, which transactionFinish later reports to vivo and
 * removes. Orders whose pay callback never arrived come back through missOrderEventHandler, which
 * matches them against order data saved per cpOrderNumber before payment. The isPurchasing and
 * isRestoring flags turn away overlapping purchase and restore calls.
 */
package com.galvivo.iapv4.vivo

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.PropertyManager
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo.Transaction
import com.galvivo.iapv4.IAPV4Network
import com.galvivo.standalone.HiveLifecycle
import com.vivo.unionsdk.open.MissOrderEventHandler
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoPayCallback
import com.vivo.unionsdk.open.VivoUnionSDK
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton market implementation. marketConnect has to run before purchase, transactionFinish or
 * the missed-order handler, because it is what creates vivoStoreHelper.
 */
object VivoStore : BaseMarketAPI() {
    /**
     * Reading this before marketConnect has assigned it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var vivoStoreHelper: VivoStoreHelper

    /**
     * vivo 모바일 유니온 결제 데이터를 저장하는 파일 이름
     */
    private const val VIVO_PURCHASE_CONFIG = "vivopurchaseconfig.dat"

    /**
     * Set once internalPurchase has a valid product. It is cleared when the JSON build fails, when
     * the signature comes back empty, after every pay callback and in transactionFinish. onResume
     * skips the missed-order query while it is set.
     */
    private var isPurchasing = false
    /**
     * Set during restore's two-second wait and again while stored vivo transactions are being
     * turned into receipts. finishRestoreTransaction and transactionFinish clear it.
     */
    private var isRestoring = false

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] VivoStore marketConnect")
        // A fresh helper is created on each connect and replaces any earlier one.
        vivoStoreHelper = VivoStoreHelper()
        // Registered before the checks below, so the handler is in place even when connect then
        // reports an unsupported market.
        VivoUnionSDK.registerMissOrderEventHandler(HiveCoreInitProvider.initContext,
                missOrderEventHandler)
        // The list always holds just VIVO_APPSTORE and is handed to the listener on every outcome,
        // failures included.
        val marketIdList = ArrayList<IAPV4Type>()
        marketIdList.add(IAPV4Type.VIVO_APPSTORE)

        if (!vivoStoreHelper.checkVivoSDKAvailable()) {
            LoggerImpl.e("[HiveIAP] VivoStore checkVivoSDKAvailable is false.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.NOT_SUPPORTED,
                        Code.IAPV4NotSupportedMarket,
                        "(VivoStore initialize not supported market)"),
                marketIdList)
            return
        }
        // Connect fails only when both lists are empty; a single subscription pid is enough to
        // pass.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] VivoStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK,
                    Code.IAPV4FailMarketConnect, "(VivoStore pids is nothing)"), marketIdList)
            return
        }
        market.marketPidList.forEach {
            LoggerImpl.i("[HiveIAP] VivoStore pid : $it")
        }

        // onResume relies on isInitialized before it queries missed orders.
        isInitialized = true
        listener.onIAPV4MarketInfo(ResultAPI(), marketIdList)
    }

    /**
     * getProductInfo
     *
     * 상품 정보는 internalProductInfo 로 조회하고, 누락된 주문이 있는지 확인한다
     *
     * @param listener
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] VivoStore getProductInfo")
        internalProductInfo("VivoStore", ArrayList<String>(), listener)
        // The query is fired after the product request has started. Any missed orders it finds
        // arrive later through missOrderEventHandler, not through this listener.
        VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)
    }

    override fun purchase(marketPid: String, additionalInfo: String?,
            listener: IAPV4PurchaseListener) {
        // A purchase is refused while either flag is set. It is reported as IN_PROGRESS with a
        // code that tells which operation is running, and the flags are left untouched.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressPurchasing, "(VivoStore purchase error: now Purchasing!)"),
                    null,
                    listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressRestoring, "(VivoStore purchase error: now Restoring!)"),
                    null,
                    listener)
            return
        }

        LoggerImpl.v("[HiveIAP] VivoStore purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] VivoStore restore")
        // Same guard as in purchase, reported through the restore callback instead.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressPurchasing, "(VivoStore restore error: now Purchasing!)"),
                    null,
                    listener)
            return;
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                    Code.IAPV4InProgressRestoring, "(VivoStore restore error: now Restoring!)"),
                    null,
                    listener)
            return;
        }

        VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)

        // 2초 정도 주고 transaction 이 있으면 조회 안되었으면 RESTORE_NOT_OWNED 를 주어 마무리 하도록 한다.
        val mainHandler = Handler(Looper.getMainLooper())
        // The miss-order query started just above answers through missOrderEventHandler, which
        // adds transactions asynchronously. The 2000 ms delay gives it time to do so before the
        // store is scanned. Transactions arriving later are not part of this restore. isRestoring
        // holds off other purchases and restores meanwhile.
        isRestoring = true
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                // The flag is cleared here and doubles as a found marker: the loop sets it back
                // only when some stored transaction carries the vivo market id.
                isRestoring = false
                // vivo 스토어 거래기록이 있는지 확인
                // 걸리면 있으면 isRestoring 바꾸고 처리
                TransactionInfo.get().forEach transaction@{
                    if (it.marketId == IAPV4Type.VIVO_APPSTORE.value) {
                        isRestoring = true
                        // This labelled return moves on to the next item rather than leaving the
                        // loop; later items can only set the flag to true again.
                        return@transaction
                    }
                }

                // With no vivo transaction stored, the restore ends as RESTORE_NOT_OWNED, and
                // isRestoring stays cleared.
                if (isRestoring) {
                    // finishRestoreTransaction clears isRestoring itself before it reports.
                    finishRestoreTransaction(listener)
                } else {
                    LoggerImpl.i("[HiveIAP] VivoStore restore transaction is nothing")
                    IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED,
                            Code.IAPV4NothingToRestore, "(VivoStore RESTORE_NOT_OWNED)"),
                            null,
                            listener)
                }
            }
        }, 2000)
    }

    /**
     * Looks up the stored vivo transaction for marketPid, reports the order complete to vivo,
     * drops its saved order data and builds a receipt when product info is known. The transaction
     * is removed whether or not it was valid. Both flags are reset before the listener is called.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] VivoStore transactionFinish : $marketPid")
        var resultAPI: ResultAPI? = null
        var receipt: VivoStoreReceipt? = null

        val transaction = TransactionInfo.get(marketId = IAPV4Type.VIVO_APPSTORE.value,
                marketPid = marketPid)
        if (transaction != null) {
            val purchaseInfo: VivoStorePurchaseInfo? =
                    try {
                        // reportOrderComplete and the config removal run inside the try. If the
                        // receipt cannot be parsed, neither call runs and purchaseInfo becomes
                        // null, which leads to RESPONSE_FAIL.
                        VivoStorePurchaseInfo(transaction.receipt).apply {
                            vivoStoreHelper.reportOrderComplete(transNo, isReOrder)
                            removeVivoPurchaseConfig(cpOrderNumber)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] VivoStore invalid transaction data: " + e)
                        null
                    }

            // A pid missing from the loaded product info also gives RESPONSE_FAIL, even though
            // vivo has already been told the order is complete.
            val productInfo: IAPV4Product? = getProductInfo(transaction.marketPid)
            if (productInfo != null && purchaseInfo != null) {
                LoggerImpl.dL("[HiveIAP] VivoStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] VivoStore transaction consume : ${transaction.marketPid}")
                // TransactionInfo 삭제는 transactionFinish 에서 한다
                resultAPI = ResultAPI()
                // A null additionalInfo becomes an empty string in the receipt.
                receipt = VivoStoreReceipt(productInfo, purchaseInfo, transaction.additionalInfo ?: "")

            } else {
                LoggerImpl.w("[HiveIAP] VivoStore invalid transaction data")
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError,
                        "(VivoStore invalid response data)")

            }
            // Removal happens on both branches, so a transaction with an unreadable receipt is not
            // offered again by restore.
            TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] VivoStore transactionFinish consume - not owned purchase item : $marketPid")
            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError,
                    "(VivoStore transactionFinish - not owned purchase item : " +
                            marketPid + ")")
        }

        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(resultAPI, marketPid, receipt, listener)
    }

    private fun internalPurchase(marketPid: String, additionalInfo: String?,
            listener: IAPV4PurchaseListener) {
        val productInfo = getProductInfo(marketPid)

        LoggerImpl.i("[HiveIAP] VivoStore purchase marketPid: $marketPid")
        // marketPid is non-null, so this is a blank check. A blank pid, or one that is not in the
        // loaded product info, ends as INVALID_PARAM before isPurchasing is set.
        if (marketPid.isNullOrBlank() || productInfo == null) {
            LoggerImpl.w("[HiveIAP] VivoStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM,
                    Code.IAPV4EmptyParamMarketPID,
                    "(VivoStore purchase error: need product info for market pid)"), null, listener)
            return
        }

        isPurchasing = true

        val appId: String = Configuration.chinaMarketVivoAppId
        // This random id ties together the signature request, the pay info, the saved order data
        // and its later removal in the callback or the missed-order handler.
        val cpOrderNumber: String = UUID.randomUUID().toString()
        var price = productInfo.price
        // 가격에 100을 곱해 반올림한 정수를 주문 금액으로 사용
        val orderAmount = Math.round(price * 100).toString()
        val notifyUrl = UrlManager.ChinaMarketCallbackUrl.vivo
        val productName = productInfo.title
        val productDesc = productInfo.description

        // The fields here match the arguments given to createPayInfo below, with marketPid carried
        // as ext_info.
        val data = JSONObject()
        try {
            data.put("appid", Configuration.appId)
            data.put("vivo_app_id", appId)
            data.put("cp_order_number", cpOrderNumber)
            data.put("order_amount", orderAmount)
            data.put("product_name", productName)
            data.put("product_desc", productDesc)
            data.put("notify_url", notifyUrl)
            data.put("ext_info", marketPid)
        } catch (e: JSONException) {
            // On failure the listener hears first and the flag is cleared afterwards; nothing has
            // been saved at this point.
            e.printStackTrace()
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL,
                    Code.IAPV4FailPayment,
                    "(VivoStore purchase error: fail create signature data)"),
                    null,
                    listener)
            isPurchasing = false
            return
        }

        // 게임 정보와 아이템 정보로 서명을 받아서 결제 요청을 한다
        IAPV4Network.signature(IAPV4Network.REQUEST_NETWORK_API.REQUEST_SIGNATURE,
                data) { signature: String? ->
            if (signature.isNullOrEmpty()) {
                // A null or empty signature ends the purchase as RESPONSE_FAIL before any order
                // data is saved or the pay screen opens.
                IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL,
                        Code.IAPV4FailPayment,
                        "(VivoStore purchase error: fail create payInfo)"),
                        null,
                        listener)
                isPurchasing = false
                return@signature
            }

            // The server signature is combined with the same order values to build the pay
            // request.
            val payInfo = vivoStoreHelper.createPayInfo(appId,
                    cpOrderNumber,
                    productName,
                    productDesc,
                    orderAmount,
                    notifyUrl,
                    marketPid,
                    signature)

            LoggerImpl.i("[HiveIAP] VivoStore purchase signature " + signature)
            LoggerImpl.i("[HiveIAP] VivoStore purchase payInfo " + payInfo)

            // Saved under cpOrderNumber before payV2. If the pay callback never arrives,
            // missOrderEventHandler can rebuild the transaction from this JSON, from which it
            // reads "marketPid" and "price".
            saveVivoPurchaseConfig(cpOrderNumber,
                    productInfo.toJSON().toString()) // missOrderEventHandler 리스너를 위해 기록

            // The pay screen opens on top of the most recently recorded activity.
            VivoUnionSDK.payV2(HiveActivity.recentActivity, payInfo,
                    object : VivoPayCallback {
                        override fun onVivoPayResult(resultCode: Int,
                                orderResultInfo: OrderResultInfo) {
                            // Only resultCode 0 creates a transaction. -1 is reported as CANCELED,
                            // while -100 and any other code are reported as RESPONSE_FAIL with the
                            // code in the message.
                            when (resultCode) {
                                0 -> {
                                    LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess")
                                    var receiptInfo = JSONObject()
                                    try {
                                        receiptInfo.put(HiveKeys.KEY_transNo, orderResultInfo.getTransNo())
                                        // uid and vid go into the receipt only when they are not
                                        // blank.
                                        if (HiveLifecycle.account.uid.isNullOrBlank() == false) {
                                            receiptInfo.put(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
                                        }
                                        if (HiveLifecycle.account.vid.isNullOrBlank() == false) {
                                            receiptInfo.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                                        }
                                        receiptInfo.put(HiveKeys.KEY_productId, marketPid)
                                        receiptInfo.put(HiveKeys.KEY_cpOrderNumber,
                                                orderResultInfo.getCpOrderNumber())
                                        receiptInfo.put(HiveKeys.KEY_productPrice, orderAmount)
                                        // false marks a direct purchase; the missed-order path
                                        // writes true. transactionFinish passes this value on as
                                        // isReOrder to reportOrderComplete.
                                        receiptInfo.put(HiveKeys.KEY_is_reorder, false)
                                    } catch (e: JSONException) {
                                        // A JSON failure is only printed, and the receipt is built
                                        // from whatever fields were put before it.
                                        e.printStackTrace()
                                    }

                                    // The parsed purchase info supplies the vid and the original
                                    // JSON that are copied into the Transaction.
                                    var transactionInfo = VivoStorePurchaseInfo(receiptInfo.toString())
                                    val transaction = Transaction(IAPV4Type.VIVO_APPSTORE.value, marketPid)
                                    transaction.serverId = Configuration.serverId
                                    transaction.additionalInfo = additionalInfo
                                    transaction.purchaseVid = transactionInfo.vid
                                    transaction.receipt = transactionInfo.originalJson
                                    // The transaction stays stored until transactionFinish removes
                                    // it; restore can hand it out again until then.
                                    TransactionInfo.add(transaction)
                                    val subReceipt = VivoStoreReceipt(productInfo, transactionInfo,
                                            additionalInfo)
                                    val resultAPI = ResultAPI()
                                    // Success is reported while isPurchasing is still set; the
                                    // flag is cleared after this block.
                                    IAPV4Impl.onPurchaseFinish(resultAPI, subReceipt, listener)
                                    LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess transNo " + orderResultInfo.getTransNo())
                                    LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess orderResultInfo $orderResultInfo")
                                }
                                -1 -> {
                                    val resultAPI = ResultAPI(ResultAPI.CANCELED,
                                            Code.IAPV4CancelPayment,
                                            "(VivoStore resultCode:" + resultCode +
                                                    ")")
                                    IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
                                }
                                -100 -> {
                                    // 결제 실패
                                    val resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL,
                                            Code.IAPV4FailPayment,
                                            "(VivoStore resultCode:" + resultCode +
                                                    ")")
                                    IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
                                }
                                else -> {
                                    val resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL,
                                            Code.IAPV4FailPayment,
                                            "(VivoStore resultCode:" + resultCode +
                                                    ")")
                                    IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
                                }
                            }

                            // The saved order data is dropped for every result code, because this
                            // callback has delivered the outcome that the missed-order handler
                            // would otherwise recover.
                            removeVivoPurchaseConfig(cpOrderNumber)

                            // Cleared for every result, so after a success the flag is already
                            // false while the transaction waits for transactionFinish.
                            isPurchasing = false
                        }
                    })
        }

        LoggerImpl.i(
                "[HiveIAP] VivoStore purchase productName: " + productInfo.title)
        LoggerImpl.i(
                "[HiveIAP] VivoStore purchase productDesc: " + productInfo.description)
        LoggerImpl.i("[HiveIAP] VivoStore purchase callbackUrl: " + UrlManager.ChinaMarketCallbackUrl.vivo)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        // Missed orders are queried each time the app resumes, but only once connected and not
        // during a purchase.
        if (isInitialized && !isPurchasing) {
            VivoUnionSDK.queryMissOrderResult(Configuration.chinaMarketVivoOpenId)
        }
    }

    /**
     * Receives missed-order lists from queryMissOrderResult. Each order is either turned into a
     * stored transaction or reported complete, depending on whether order data was saved for its
     * cpOrderNumber.
     */
    private var missOrderEventHandler = object : MissOrderEventHandler {
        override fun process(list: MutableList<*>?) {
            // A null or empty list is ignored.
            if (list.isNullOrEmpty()) {
                return
            }

            LoggerImpl.v("[HiveIAP] VivoStore missOrdmissOrdererEventHandler list : " + list)

            LoggerImpl.v("[HiveIAP] VivoStore missOrderEventHandler list size : " + list.size)
            // OrderResultInfo 항목만 처리한다
            list.filterIsInstance<OrderResultInfo>().forEach {
                LoggerImpl.i("[HiveIAP] VivoStore MissOrderEventHandler cpOrderNumber " + it.cpOrderNumber)

                // 저장된 정보가 있는지 확인 한다
                var missOrderConfig = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
                // A non-empty value means payment for this cpOrderNumber was started here and its
                // product JSON was saved before payV2.
                var missOrderJsonString = missOrderConfig.get(it.cpOrderNumber)
                if (missOrderJsonString.isNullOrEmpty() == false) { // missOrderProduct 정보를 비교하고 Transaction으로 만든다
                    try {
                        LoggerImpl.v("[HiveIAP] VivoStore missOrderEventHandler product is not null.")
                        var missOrderProduct = JSONObject(missOrderJsonString)
                        var productId = missOrderProduct.optString("marketPid")
                        var productPrice = missOrderProduct.optString("price")

                        // 같은 상품의 transaction이 이미 있으면 cpOrderNumber를 비교한다
                        if (TransactionInfo.isContains(IAPV4Type.VIVO_APPSTORE.value, productId)) {
                            LoggerImpl.v("[HiveIAP] VivoStore missOrderEventHandler product has transaction, marketPid : " + productId)
                            // If several vivo transactions exist for this pid, only the one this
                            // lookup returns is compared.
                            var transaction = TransactionInfo.get(IAPV4Type.VIVO_APPSTORE.value,
                                    productId)
                            if (transaction != null) {
                                LoggerImpl.v("[HiveIAP] VivoStore missOrderEventHandler product has transaction")
                                var transactionInfo = VivoStorePurchaseInfo(
                                        transaction.receipt)
                                // An empty cpOrderNumber in the stored receipt skips the
                                // comparison, so a new transaction is still added below.
                                if (transactionInfo.cpOrderNumber.length > 0) {
                                    // A match means the pay callback already recorded this order.
                                    // Only the saved data is removed, and no duplicate transaction
                                    // is added.
                                    if (transactionInfo.cpOrderNumber == it.cpOrderNumber) {
                                        LoggerImpl.v(
                                                "[HiveIAP] VivoStore missOrderEventHandler product has transaction and cpOrderNumber exist " + transactionInfo.cpOrderNumber)
                                        // 동일한 영수증 정보가 확인 되면 저장된 주문 정보만 삭제를 한다
                                        removeVivoPurchaseConfig(it.cpOrderNumber)
                                        return@forEach
                                    }
                                }
                            } else {
                                LoggerImpl.v("[HiveIAP] VivoStore missOrderEventHandler product has no transaction")
                            }
                        }

                        // Example: a stored transaction for pid A has cpOrderNumber X and a missed
                        // order Y arrives for pid A. X does not equal Y, so a second transaction
                        // for A is built here with is_reorder true.
                        var receiptInfo = JSONObject()
                        try {
                            receiptInfo.put(HiveKeys.KEY_transNo, it.transNo)
                            // optString returns an empty string for a missing key, so an absent
                            // pid or price is left out of the receipt.
                            if (productId.length > 0) {
                                receiptInfo.put(HiveKeys.KEY_productId, productId)
                            }
                            receiptInfo.put(HiveKeys.KEY_cpOrderNumber, it.cpOrderNumber)
                            if (productPrice.length > 0) {
                                receiptInfo.put(HiveKeys.KEY_productPrice, productPrice)
                            }
                            receiptInfo.put(HiveKeys.KEY_is_reorder, true)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        val transactionInfo = VivoStorePurchaseInfo(receiptInfo.toString())
                        val transaction = Transaction(IAPV4Type.VIVO_APPSTORE.value, productId)
                        // No additionalInfo is set here, so transactionFinish and restore fall
                        // back to an empty string for this transaction.
                        transaction.serverId = Configuration.serverId
                        transaction.purchaseVid = transactionInfo.vid
                        transaction.receipt = transactionInfo.originalJson
                        TransactionInfo.add(transaction)

                        // 주문 완료 했으면 정보 삭제
                        removeVivoPurchaseConfig(it.cpOrderNumber)

                        LoggerImpl.v("[HiveIAP] VivoStore missOrderEventHandler add transaction $transaction")
                    } catch (e: JSONException) {
                        // If the saved JSON cannot be parsed, nothing is added and the saved entry
                        // stays in place for the next query.
                        e.printStackTrace()
                    }
                } else { // 저장된 정보가 없으면 주문 완료를 알린다
                    // For an order with no saved data, vivo is told the order is complete with
                    // isReOrder true, and no transaction or receipt is created for it.
                    vivoStoreHelper.reportOrderComplete(it.transNo, true)
                    LoggerImpl.v("[HiveIAP] VivoStore missOrderEventHandler reportOrderComplete transNo " + it)
                }
            }
        }
    }

    /**
     * Builds a receipt for each stored vivo transaction whose receipt parses and whose pid is in
     * the loaded product info. Invalid ones are skipped but stay stored, and valid ones also stay
     * stored until transactionFinish removes them.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] VivoStore finish restore transaction")

        val receiptList = ArrayList<IAPV4Receipt>()
        TransactionInfo.get().forEach {
            if (it.marketId == IAPV4Type.VIVO_APPSTORE.value) {
                val purchaseInfo: VivoStorePurchaseInfo? =
                        try {
                            VivoStorePurchaseInfo(it.receipt)
                        } catch (e: Exception) {
                            LoggerImpl.w("[HiveIAP] VivoStore invalid response data: " + e)
                            null
                        }

                val productInfo: IAPV4Product? = getProductInfo(it.marketPid)
                if (productInfo == null || purchaseInfo == null) {
                    LoggerImpl.w("[HiveIAP] VivoStore invalid response data")
                    // This labelled return skips only the current transaction and keeps scanning
                    // the rest.
                    return@forEach
                }
                receiptList.add(
                        VivoStoreReceipt(productInfo, purchaseInfo, it.additionalInfo ?: ""))
            }
        }

        // The list is never null, so this is an emptiness check. If every vivo transaction is
        // invalid, the restore ends as RESTORE_NOT_OWNED.
        if (receiptList.isNullOrEmpty()) {
            LoggerImpl.i("[HiveIAP] VivoStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED,
                    Code.IAPV4NothingToRestore, "(VivoStore restore not owned)"), null,
                    restoreListener)
        } else {
            isRestoring = false
            LoggerImpl.i("[HiveIAP] VivoStore restore success: " + receiptList.size)
            // On success every built receipt goes to the listener in one call, with the count in
            // the message.
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS,
                    Code.Success, "[HiveIAP] VivoStore restore success: ${receiptList.size}"),
                    receiptList, restoreListener)
        }
    }

    /**
     * Every change to the order-data file is followed by write(), so each save and removal is
     * written out at once.
     */
    private fun saveVivoPurchaseConfig(key: String, value: String) {
        var config = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        config.set(key, value)
        config.write()
    }

    /**
     * Removing a key that is not present is part of normal flow, because the pay callback and
     * transactionFinish can both remove the same cpOrderNumber.
     */
    private fun removeVivoPurchaseConfig(key: String) {
        var config = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        config.remove(key)
        config.write()
    }

}
