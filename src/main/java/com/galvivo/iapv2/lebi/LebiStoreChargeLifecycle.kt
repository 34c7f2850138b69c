/*
 * Shows LebiStore's charge page in an IAPWebViewDialog for as long as the host activity lives.
 * onCreate builds and shows the dialog from the charge URL and given body. onDestroy dismisses it
 * unless isCalledFinish is set.
 */
package com.galvivo.iapv2.lebi

import android.app.Activity
import android.os.Bundle
import com.galvivo.IAP
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.ui.OnActivityLifecycle

internal class LebiStoreChargeLifecycle(private val body: String?,
                                        private val listener: IAP.IAPBalanceInfoListener)
    : OnActivityLifecycle() {

    lateinit var dialog: IAPWebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The callback hands the same listener to getBalanceInfo, so the caller receives a fresh
        // balance after charging.
        dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE,
                LebiStore.mHelper.chargeUrl, body, { LebiStore.getBalanceInfo(listener) })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish)
            dialog.dismiss()
        super.onDestroy(activity)
    }
}
