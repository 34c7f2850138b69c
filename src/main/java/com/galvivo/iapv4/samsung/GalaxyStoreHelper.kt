package com.galvivo.iapv4.samsung

import android.content.Context
import com.galvivo.analytics.logger.LoggerImpl
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

/**
 * The Samsung IAP SDK calls of [GalaxyStore]. The SDK's helper is taken on first use and given back by
 * [disposeIapHelper]; the next call takes it again.
 */
internal class GalaxyStoreHelper(private val context: Context) {
    /**
     * Null until first use and again after disposeIapHelper.
     */
    private var iapHelper: IapHelper? = null

    /**
     * The lock makes the field get set once between disposals.
     */
    private fun iapHelper(): IapHelper = synchronized(this) {
        iapHelper ?: IapHelper.getInstance(context).also { iapHelper = it }
    }

    /**
     * Disposed and cleared under the same lock, so no concurrent call gets the disposed helper
     * from the field.
     */
    fun disposeIapHelper() {
        synchronized(this) {
            iapHelper?.dispose()
            iapHelper = null
        }
    }

    /** The store's products; an empty [itemGroupId] asks for all of the app's. */
    fun getProductsDetails(itemGroupId: String, callback: (ErrorVo, ArrayList<ProductVo>?) -> Unit) {
        LoggerImpl.i("[HiveIAP] GalaxyStoreHelper getProductsDetails: '$itemGroupId'")
        iapHelper().getProductsDetails(itemGroupId) { error, list ->
            LoggerImpl.d("[HiveIAP] GalaxyStoreHelper getProductsDetails: ${error.errorCode} ${list.size}")
            callback(error, list)
        }
    }

    /** The store's payment of [itemId]; [passThroughParam] comes back in the purchase. */
    fun purchaseItem(itemId: String, passThroughParam: String, callback: (ErrorVo, PurchaseVo?) -> Unit) {
        LoggerImpl.i("[HiveIAP] GalaxyStoreHelper purchaseItem: $itemId")
        iapHelper().startPayment(itemId, passThroughParam) { error, purchase ->
            LoggerImpl.d("[HiveIAP] GalaxyStoreHelper purchaseItem: ${error.errorCode} $purchase")
            callback(error, purchase)
        }
    }

    /** The owned purchases of [productType] ("item" or "subscription"). */
    fun getOwnedList(productType: String, callback: (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit) {
        LoggerImpl.i("[HiveIAP] GalaxyStoreHelper getOwnedList: $productType")
        iapHelper().getOwnedList(productType) { error, list -> callback(error, list) }
    }

    /**
     * Consumes the owned purchase of [marketPid]. The store consumes by purchase id, so the owned list gives it first.
     * [callback] gets the store's error code (0 when done), its message and the owned purchase. A subscription is not
     * consumed: it stays owned and its finish is done at once.
     */
    fun consumeItem(marketPid: String, callback: (Int, String, OwnedProductVo?) -> Unit) {
        LoggerImpl.i("[HiveIAP] GalaxyStoreHelper consumeItem: $marketPid")
        // Asks for all types, so a subscription is found too and answered as non-consumable
        // instead of not owned.
        iapHelper().getOwnedList(HelperDefine.PRODUCT_TYPE_ALL) { error, list ->
            if (error.errorCode != HelperDefine.IAP_ERROR_NONE) {
                callback(error.errorCode, error.errorString, null)
                return@getOwnedList
            }
            // Only the first owned purchase with this item id is used.
            val owned = list.firstOrNull { it.itemId == marketPid }
            when {
                // A null owned purchase is what TransactionFinishCallback reads as not owned.
                owned == null -> callback(HelperDefine.IAP_ERROR_COMMON, "not owned: $marketPid", null)
                // No error and the owned purchase, so the finish succeeds with nothing consumed.
                !owned.isConsumable -> callback(HelperDefine.IAP_ERROR_NONE, "not consumable: $marketPid", owned)
                else -> iapHelper().consumePurchasedItems(owned.purchaseId) { consumeError, consumed ->
                    val status = consumed.firstOrNull { it.purchaseId == owned.purchaseId }
                    LoggerImpl.d("[HiveIAP] GalaxyStoreHelper consumeItem: ${consumeError.errorCode} ${status?.statusCode} ${status?.statusString}")
                    when {
                        // A failed request wins over any per-purchase status.
                        consumeError.errorCode != HelperDefine.IAP_ERROR_NONE -> callback(consumeError.errorCode, consumeError.errorString, owned)
                        // The request succeeded but gave no status for this purchase id, which
                        // counts as a failure.
                        status == null -> callback(HelperDefine.IAP_ERROR_COMMON, "no consume status: $marketPid", owned)
                        else -> callback(status.statusCode, status.statusString, owned)
                    }
                }
            }
        }
    }
}
