// Stand-in for HMS IAP's IapClientHelper (com.huawei.hms.iap.util), which is not served here: reads the result
// code and message a store screen put in its answer.
package com.huawei.hms.iap.util

import android.content.Intent
import com.huawei.hms.iap.StandInIapActivity
import com.huawei.hms.iap.entity.OrderStatusCode

object IapClientHelper {
    /** The screen's result code; an answer without data counts as failed. */
    @JvmStatic
    fun parseRespCodeFromIntent(data: Intent?): Int =
        data?.getIntExtra(StandInIapActivity.EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_FAILED) ?: OrderStatusCode.ORDER_STATE_FAILED

    @JvmStatic
    fun parseRespMessageFromIntent(data: Intent?): String = data?.getStringExtra(StandInIapActivity.EXTRA_ERR_MSG) ?: "no result data"
}
