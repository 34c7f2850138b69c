package com.galvivo.repayment

import android.app.Activity
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The repayment a refunded player must make before playing on. This is the smallest form the social hub needs
 * (the repayment screen's own issue fills it in): it hands the flow straight back to [show]'s caller.
 */
class Repayment(private val activity: Activity) {
    /** Runs the repayment over [activity] and calls [onDone] when the player may go on. */
    fun show(onDone: () -> Unit) {
        LoggerImpl.i("[Repayment] show over ${activity::class.java.simpleName}")
        activity.runOnUiThread { onDone() }
    }
}
