/*
 * Turns each IAPV4 callback call into a plain return value for the tests. Every helper builds the
 * matching listener and hands its payload to answer. answer records the payload, runs the caller's
 * between step, and then waits through awaitMain until the value is set. Results come back as a
 * ResultAPI paired with the listener's payload, or as the ResultAPI alone for finish. Each helper
 * makes one call and returns one answer, so the calls in a test run strictly in sequence.
 */
package com.galvivo.iapv4

import com.galvivo.HiveTest
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import standin.IapV4

/** The game's IAPV4 calls, each waiting for its one answer; [between] runs what Android does meanwhile (a store screen). */
abstract class IAPV4TestBase : HiveTest() {
    /**
     * The T : Any bound keeps null free to mean no answer yet. between runs after call, so any
     * screen the call opened already exists when between drives it. value!! relies on awaitMain
     * having seen the listener set value.
     */
    protected fun <T : Any> answer(between: () -> Unit = {}, call: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        call { value = it }
        between()
        awaitMain { value != null }
        return value!!
    }

    /** marketConnect, with the stand-in server listing [marketIds] (the data file's default when none). */
    protected fun connect(vararg marketIds: Int, between: () -> Unit = {}): Pair<ResultAPI, ArrayList<IAPV4Type>?> {
        // An empty marketIds leaves IapV4's market list as it was, so connect() uses whatever the
        // data file lists. connect(3, 5) lists both markets.
        if (marketIds.isNotEmpty()) IapV4.markets(*marketIds)
        return answer(between) { done ->
            IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPV4Type>?) = done(result to iapTypeList)
            })
        }
    }

    protected fun products(subscriptions: Boolean = false) = answer<Pair<ResultAPI, ArrayList<IAPV4Product>?>> { done ->
        val listener = object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, productInfoList: ArrayList<IAPV4Product>?) = done(result to productInfoList)
        }
        if (subscriptions) IAPV4.getSubscriptionProductInfo(listener) else IAPV4.getProductInfo(listener)
    }

    protected fun purchase(pid: String, info: String? = null, oldPid: String? = null, between: () -> Unit = {}) =
        answer<Pair<ResultAPI, IAPV4Receipt?>>(between) { done ->
            val listener = object : IAPV4.IAPV4PurchaseListener {
                override fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?) = done(result to receipt)
            }
            // A non-null oldPid turns the call into a subscription update from oldPid to pid. info
            // is passed along in both cases.
            if (oldPid == null) IAPV4.purchase(pid, info, listener) else IAPV4.purchaseSubscriptionUpdate(pid, oldPid, info, listener)
        }

    protected fun restore(subscriptions: Boolean = false, between: () -> Unit = {}) = answer<Pair<ResultAPI, ArrayList<IAPV4Receipt>?>>(between) { done ->
        val listener = object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, receiptList: ArrayList<IAPV4Receipt>?) = done(result to receiptList)
        }
        if (subscriptions) IAPV4.restoreSubscription(listener) else IAPV4.restore(listener)
    }

    protected fun finish(pid: String) = answer<ResultAPI> { done ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            // The listener's marketPid is dropped, so finish answers with the ResultAPI only.
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }
}
