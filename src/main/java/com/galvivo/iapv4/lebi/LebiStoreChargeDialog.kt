package com.galvivo.iapv4.lebi

import android.app.Activity
import android.app.Dialog
import android.widget.Button
import android.widget.TextView
import com.galvivo.R
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Shown when the Lebi balance is short for a purchase: the balance, then Charge (the charge page) or Cancel. The
 * dialog closes on either button and tells [listener]; the back key counts as Cancel.
 */
class LebiStoreChargeDialog(activity: Activity, balance: Int, private val listener: ChargeListener) : Dialog(activity) {

    /** The player's choice. */
    interface ChargeListener {
        fun onCharge()
        fun onCancel()
    }

    init {
        setContentView(R.layout.hive_lebi_charge_dialog)
        // A touch outside never closes it. Only the two buttons and the back key do.
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.messageText).text = activity.getString(R.string.hive_lebi_charge_message, balance)
        findViewById<Button>(R.id.chargeButton).setOnClickListener {
            LoggerImpl.i("[HiveIAP] LebiStoreChargeDialog charge")
            // dismiss, not cancel, so the cancel listener stays silent and onCharge is the only
            // call.
            dismiss()
            listener.onCharge()
        }
        // cancel runs the cancel listener, the same path the back key takes.
        findViewById<Button>(R.id.cancelButton).setOnClickListener { cancel() }
        setOnCancelListener {
            LoggerImpl.i("[HiveIAP] LebiStoreChargeDialog cancel")
            listener.onCancel()
        }
    }
}
