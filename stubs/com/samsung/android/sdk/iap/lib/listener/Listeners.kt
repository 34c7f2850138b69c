// Stand-in for the Samsung IAP SDK's listeners (com.samsung.android.sdk.iap.lib.listener), as IapHelper answers them.
package com.samsung.android.sdk.iap.lib.listener

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

fun interface OnGetProductsDetailsListener {
    fun onGetProducts(errorVo: ErrorVo, productList: ArrayList<ProductVo>)
}

fun interface OnPaymentListener {
    fun onPayment(errorVo: ErrorVo, purchaseVo: PurchaseVo?)
}

fun interface OnGetOwnedListListener {
    fun onGetOwnedProducts(errorVo: ErrorVo, ownedList: ArrayList<OwnedProductVo>)
}

fun interface OnConsumePurchasedItemsListener {
    fun onConsumePurchasedItems(errorVo: ErrorVo, consumeList: ArrayList<ConsumeVo>)
}
