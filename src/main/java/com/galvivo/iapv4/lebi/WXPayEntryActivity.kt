/*
 * Receives payment callback intents: whether launched fresh or re-delivered, it hands the intent
 * or itself to LebiOnWXPay and finishes at once, so it never stays on screen. Before that,
 * attachBaseContext wraps the incoming context through HiveActivity.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

class WXPayEntryActivity : Activity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::onNewIntent")
        LebiOnWXPay.onActivityNewIntent(intent)
        finish()
    }

    /**
     * A null newBase skips the super call entirely, so no base context is attached.
     */
    override fun attachBaseContext(newBase: Context?) {
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::attachBaseContext")
        newBase?.let {
            super.attachBaseContext(HiveActivity.attachBaseContext(it))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::onCreate")
        LebiOnWXPay.onActivityCreated(this)
        finish()
    }
    companion object {
        private var mOrderId:String?= null
        public fun setOrderId(orderId:String){
            mOrderId = orderId
        }
    }
}
