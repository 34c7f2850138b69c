/*
 * Turns the store's owned-list answer into the end of a restore. A failed query becomes
 * IAPV4FailToRestore, an answer with no usable purchase becomes RESTORE_NOT_OWNED, and otherwise
 * the receipts are reported as success. Every path clears GalaxyStore.isRestoring before calling
 * IAPV4Impl.onRestoreFinish.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

/** Hands the owned purchases the store listed to the restore listener as receipts, and ends the restore. */
internal class OwnedListCallback(
    private val listener: IAPV4RestoreListener
) : (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit {
    override fun invoke(error: ErrorVo, ownedList: ArrayList<OwnedProductVo>?) {
        val result: ResultAPI
        var receipts: ArrayList<IAPV4Receipt>? = null
        // A null list counts as a failure even when the error code says none, so receipts stays
        // null.
        if (error.errorCode != HelperDefine.IAP_ERROR_NONE || ownedList == null) {
            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] GalaxyStore restore failed. " + error.dump())
        } else {
            // An owned purchase of a product the game does not list is left out.
            receipts = ArrayList(ownedList.mapNotNull { owned ->
                GalaxyStore.getProductInfo(owned.itemId)?.let { GalaxyStoreReceipt(it, PurchaseVo(owned.jsonString)) }
            })
            // Also empty when the store listed purchases but none matched a product the game
            // knows.
            result = if (receipts.isEmpty()) {
                ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] GalaxyStore restore not owned")
            } else ResultAPI()
        }
        LoggerImpl.i("[HiveIAP] GalaxyStore restore: $result ${receipts?.size}")
        // Cleared before the finish, so a restore started from the listener finds the flag already
        // down.
        GalaxyStore.isRestoring = false
        IAPV4Impl.onRestoreFinish(result, receipts, listener)
    }
}
