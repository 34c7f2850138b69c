/*
 * Wraps the Huawei in-app purchase client: it checks that the store environment is ready, loads
 * product details, starts purchases, pages through owned purchases and consumes them. Every call
 * gets a fresh IapClient from HiveActivity.recentActivity and reports back through a Kotlin
 * callback instead of a return value. Two flows, sign-in and purchase, leave the app to show a
 * store screen. Their callbacks are kept in fields and finished later, when the host forwards
 * results to onActivityResult with the matching request code. Owned purchases collect in a shared
 * list that each new query clears first.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.util.IapClientHelper

internal class HuaweiStoreHelper {
    /**
     * Computed on first use and then fixed for this helper's life, so the code passed to
     * startResolutionForResult matches the one onActivityResult compares against.
     */
    private val envReadyRequestCode: Int by lazy { envReadyRequestCodeValue() }
    private val purchaseRequestCode: Int by lazy { purchaseRequestCodeValue() }

    /**
     * Set only when the sign-in screen is launched. It is not cleared after use, so
     * onActivityResult calls whichever listener was stored last.
     */
    private var envReadyListener: ((Boolean) -> Unit)? = null
    /**
     * Set just before the purchase screen starts, and read later by onActivityResult, which
     * reports to the most recently stored listener.
     */
    private var purchaseListener: ((Boolean, String, PurchaseResultInfo?) -> Unit)? = null

    /**
     * Each entry is (item, purchase data, signature), taken at the same index from one result
     * page. Pages are appended in order until no continuation token remains.
     */
    internal val ownedPurchases = mutableListOf<Triple<String, String, String>>()

    fun isHuaweiEnvReady(listener: (Boolean) -> Unit) {
        LoggerImpl.v("[Huawei] isHuaweiEnvReady")
        // Success does not inspect the result content, so any completed task counts as ready.
        val task = Iap.getIapClient(HiveActivity.recentActivity).isEnvReady()

        task.addOnSuccessListener(object : OnSuccessListener<IsEnvReadyResult?> {
            override fun onSuccess(result: IsEnvReadyResult?) {
                LoggerImpl.d("[Huawei] isHuaweiEnvReady - success")
                listener.invoke(true)
            }
        })

        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                if (e is IapApiException) {
                    // Only a not-signed-in error that carries a resolution opens the sign-in
                    // screen. Any other status, or a screen that fails to start, falls through and
                    // reports false.
                    if (e.statusCode == OrderStatusCode.ORDER_HWID_NOT_LOGIN && (e.status.hasResolution())) {
                        try {
                            LoggerImpl.d("[Huawei] isHuaweiEnvReady - failure(resolution):\n ${e.status}")
                            // Stored before starting because the answer now arrives through
                            // onActivityResult. The return below skips the immediate listener
                            // call.
                            envReadyListener = listener
                            e.status.startResolutionForResult(HiveActivity.recentActivity, envReadyRequestCode)
                            return
                        } catch (exp: IntentSender.SendIntentException) {
                            LoggerImpl.w("[Huawei] isHuaweiEnvReady - failure(exception):\n $exp")
                        }
                    }
                    LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(IapApiException):\n ${e.status}")
                } else {
                    LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(unknown):\n $e")
                }
                listener.invoke(false)
            }
        })
    }

    fun obtainProductInfo(consumableProductIdList: List<String>, subscriptionProductIdList: List<String>, listener: (Boolean, List<ProductInfo>, List<ProductInfo>) -> Unit) {
        val consumableObtainProductInfoReq = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_CONSUMABLE
            productIds = consumableProductIdList
        }

        val subscriptionObtainProductInfoReq = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
            productIds = subscriptionProductIdList
        }

        // The subscription query runs only after the consumable query finishes, so the listener is
        // called once. The flag is true if either query worked, and a failed query contributes an
        // empty list. For example, consumables failing and subscriptions succeeding gives (true,
        // [], subscriptions).
        internalObtainProductInfo(consumableObtainProductInfoReq) { isConsumables: Boolean, consumables: List<ProductInfo> ->
            internalObtainProductInfo(subscriptionObtainProductInfoReq) { isSubscriptions: Boolean, subscriptions: List<ProductInfo> ->
                listener.invoke(isConsumables || isSubscriptions, consumables, subscriptions)
            }
        }
    }

    private fun internalObtainProductInfo(req: ProductInfoReq, listener: (Boolean, List<ProductInfo>) -> Unit) {
        LoggerImpl.v("[Huawei] ObtainProductInfo")
        val task = Iap.getIapClient(HiveActivity.recentActivity).obtainProductInfo(req)
        task.addOnSuccessListener(object : OnSuccessListener<ProductInfoResult?> {
            override fun onSuccess(result: ProductInfoResult?) {
                listener.invoke(true, result!!.productInfoList)
            }
        })
        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                if (e is IapApiException) {
                    LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(IapApiException):\n ${e.status}")
                } else {
                    LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(unknown):\n $e")
                }
                // A failure always yields an empty list rather than null, so callers can read both
                // lists without a null check.
                listener.invoke(false, mutableListOf())
            }
        })
    }

    fun createPurchaseIntent(product: ProductInfo, additionalInfo: String?, listener: (Boolean, String, PurchaseResultInfo?) -> Unit) {
        LoggerImpl.v("[Huawei] createPurchaseIntent")
        val payloadInfo = PurchaseIntentReq().apply {
            productId = product.productId
            // The price type comes from the product itself, so consumables and subscriptions go
            // through the same request path.
            priceType = product.priceType
            // A null additionalInfo leaves developerPayload unset instead of writing null into it.
            additionalInfo?.let { developerPayload = it }
        }

        Iap.getIapClient(HiveActivity.recentActivity).createPurchaseIntent(payloadInfo)
                .addOnSuccessListener(object : OnSuccessListener<PurchaseIntentResult?> {
                    override fun onSuccess(result: PurchaseIntentResult?) {
                        result!!.let {
                            if (it.status.hasResolution()) {
                                // The listener is stored first, because the purchase outcome only
                                // arrives through onActivityResult with purchaseRequestCode. A
                                // status without a resolution, or one whose screen cannot start,
                                // is reported as a failure right away.
                                purchaseListener = listener
                                try {
                                    it.status.startResolutionForResult(HiveActivity.recentActivity, purchaseRequestCode)
                                } catch (exp: IntentSender.SendIntentException) {
                                    "createPurchaseIntent - failure(exception): $exp".let {
                                        // The logged text is also the message given to the
                                        // listener. No PurchaseResultInfo exists at this point, so
                                        // null is passed.
                                        LoggerImpl.w(it).run { listener.invoke(false, it, null) }
                                    }
                                }
                            } else {
                                "createPurchaseIntent success but invalid status. ${it.status}".let {
                                    LoggerImpl.w(it).run { listener.invoke(false, it, null) }
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception?) {
                        if (e is IapApiException) {
                            "obtainOwnedPurchases - failed(IapApiException):\n ${e.status}"
                        } else {
                            "obtainOwnedPurchases - failed(unknown):\n $e"
                        }.let {
                            LoggerImpl.w(it).run { listener.invoke(false, it, null) }
                        }
                    }
                })
    }

    fun obtainOwnedPurchases(priceType: Int, listener: (Boolean, String, List<Triple<String, String, String>>) -> Unit) {
        // Cleared before the first page so entries from an earlier query do not mix in. Pages
        // within this query then accumulate.
        ownedPurchases.clear()

        OwnedPurchasesReq().apply {
            this.priceType = priceType
        }.run {
            internalObtainOwnedPurchases(this, listener)
        }
    }

    private fun internalObtainOwnedPurchases(req: OwnedPurchasesReq, listener: (Boolean, String, List<Triple<String, String, String>>) -> Unit) {
        LoggerImpl.v("[Huawei] obtainOwnedPurchases")
        Iap.getIapClient(HiveActivity.recentActivity).obtainOwnedPurchases(req)
                .addOnSuccessListener(object : OnSuccessListener<OwnedPurchasesResult?> {
                    override fun onSuccess(result: OwnedPurchasesResult?) {
                        result!!.let {
                            it.inAppPurchaseDataList?.let {
                                // The loop length comes from inAppPurchaseDataList, and the same
                                // index n reads itemList and inAppSignature, so the three lists
                                // are read in step.
                                for (n in 0 until it.size) {
                                    ownedPurchases.add(Triple(result.itemList[n], result.inAppPurchaseDataList[n], result.inAppSignature[n]))
                                }
                            }

                            // 계속 진행해야하는지 확인하고, 아니면 성공 반환
                            if (result.continuationToken.isNullOrBlank()) {
                                // The listener receives the ownedPurchases list itself, so its
                                // content changes whenever obtainOwnedPurchases runs again.
                                listener.invoke(true, "success", ownedPurchases)
                            } else {
                                // The same request object is reused with the new token, so
                                // priceType carries over and each recursive call fetches the next
                                // page. For example, two tokens in a row mean three calls before
                                // the listener fires.
                                req.continuationToken = result.continuationToken
                                internalObtainOwnedPurchases(req, listener)
                            }
                        }
                    }
                })
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception?) {
                        if (e is IapApiException) {
                            "obtainOwnedPurchases - failed(IapApiException):\n ${e.status}"
                        } else {
                            "obtainOwnedPurchases - failed(unknown):\n $e"
                        }.let {
                            // Pages gathered before the failure are still handed over, together
                            // with the false flag.
                            LoggerImpl.w(it).run { listener.invoke(false, it, ownedPurchases) }
                        }

                    }
                })
    }

    fun consumeOwnedPurchase(purchaseToken: String, listener: (Boolean, String) -> Unit) {
        LoggerImpl.v("[Huawei] consumeOwnedPurchase")
        val req = ConsumeOwnedPurchaseReq().apply { this.purchaseToken = purchaseToken }
        Iap.getIapClient(HiveActivity.recentActivity).consumeOwnedPurchase(req)
                .addOnSuccessListener(object : OnSuccessListener<ConsumeOwnedPurchaseResult?> {
                    override fun onSuccess(result: ConsumeOwnedPurchaseResult?) {
                        result!!.let {
                            // A returnCode of 0 counts as consumed. Any other code goes back as a
                            // failure carrying errMsg and status.
                            if (it.returnCode == 0) {
                                listener.invoke(true, "success")
                            } else {
                                listener.invoke(false, "consumeOwnedPurchase - failed.\n ${it.errMsg}\n ${it.status}")
                            }
                        }
                    }
                })
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception?) {

                        if (e is IapApiException) {
                            "consumeOwnedPurchase - failed(IapApiException):\n ${e.status}"
                        } else {
                            "consumeOwnedPurchase - failed(unknown):\n $e"
                        }.let {
                            LoggerImpl.w(it).run { listener.invoke(false, it) }
                        }
                    }
                })
    }

    /**
     * The host must call this with each activity result. Request codes other than the two used
     * here fall through the when and are ignored.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            envReadyRequestCode -> {
                val returnCode = IapClientHelper.parseRespCodeFromIntent(data)
                val errMsg = IapClientHelper.parseRespMessageFromIntent(data)

                LoggerImpl.i("isHuaweiEnvReady - resolution result: $returnCode(${returnCode == OrderStatusCode.ORDER_STATE_SUCCESS}): $errMsg")
                // Only the response code parsed from the intent decides the outcome, and
                // resultCode is not consulted for this flow.
                envReadyListener?.invoke(returnCode == OrderStatusCode.ORDER_STATE_SUCCESS)
            }
            purchaseRequestCode -> {
                if (data != null) {
                    val purchaseResultInfo = Iap.getIapClient(HiveActivity.recentActivity).parsePurchaseResultInfoFromIntent(data)
                    // True here only means result data came back. Whether the purchase went
                    // through must be read from purchaseResultInfo.
                    purchaseListener?.invoke(true, purchaseResultInfo.errMsg, purchaseResultInfo)
                } else {
                    // Without data nothing can be parsed, so resultCode is put in the message to
                    // help diagnose the failure.
                    purchaseListener?.invoke(false, "purchase result data invalid.(${resultCode})", null)
                }
            }
        }
    }
}
