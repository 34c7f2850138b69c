/*
 * Exercises IAPV4 on Google Play. Each test builds a GameActivity, resets StandInBilling and signs
 * in a new guest, then connects, loads the product lists and buys through IAPV4TestBase's helpers,
 * which wait for the listener's answer. StandInBilling.payNext makes the next purchase flow
 * succeed, and ownedSkus shows what is still unconsumed. IapV4.verified and IapV4.finished show
 * what the server verified and what transactionFinish reported. The tests cover purchase,
 * subscription update, restore, multi-finish, and the error codes returned before connect, for
 * unknown pids and after sign-out.
 */
package com.galvivo.iapv4

import com.android.billingclient.api.StandInBilling
import com.galvivo.AuthV4
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.example.GameActivity
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import standin.IapV4

/**
 * IAP V4 on Google Play, from the game's calls on IAPV4, against the Play Billing stand-in and the stand-in server.
 * The player signs in as a guest through AuthV4.
 */
class IAPV4Test : IAPV4TestBase() {
    private lateinit var game: ActivityController<GameActivity>

    @Before
    fun startGame() {
        StandInBilling.reset()
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        // The restore test calls signInAsNewGuest again later to switch to a different player.
        signInAsNewGuest()
    }

    private lateinit var player: AuthV4.PlayerInfo

    /**
     * Sets AuthV4 up again and signs in as another guest, whose info replaces player.
     */
    private fun signInAsNewGuest() {
        authSetup()
        player = signInGuest()
    }

    private fun connectWithProducts() {
        connect().first.let { assertTrue(it.toString(), it.isSuccess) }
        assertTrue(products().first.isSuccess)
        assertTrue(products(subscriptions = true).first.isSuccess)
    }

    private fun paidPurchase(pid: String, info: String? = null, oldPid: String? = null): IAPV4Receipt {
        // Makes only this purchase's flow paid; the receipt!! below fails the test if a successful
        // answer comes without a receipt.
        StandInBilling.payNext()
        val (result, receipt) = purchase(pid, info, oldPid)
        assertTrue(result.toString(), result.isSuccess)
        return receipt!!
    }

    @Test
    fun `marketConnect returns the market types, and the product lists carry their prices`() {
        assertEquals(ResultAPI.SUCCESS to arrayListOf(IAPV4Type.GOOGLE_PLAYSTORE), connect().let { it.first.errorCode to it.second })
        val (result, items) = products()
        assertTrue(result.isSuccess)
        assertEquals(listOf("gem_100" to 1.99, "gem_500" to 7.99), items!!.map { it.marketPid to it.price })
        assertEquals("USD", items[0].currency)
        // Subscriptions come from the separate list, each with its own price.
        assertEquals(listOf("vip_month" to 4.99, "vip_month_plus" to 9.99), products(subscriptions = true).second!!.map { it.marketPid to it.price })
    }

    @Test
    fun `purchase ends unpaid by default, and a paid one comes back verified and is consumed by transactionFinish`() {
        connectWithProducts()
        val (cancelled, none) = purchase("gem_100")
        // Unpaid, the purchase is reported as cancelled: the code is IAPV4CancelPayment, the error
        // code is CANCELED, there is no receipt, and nothing is left owned.
        assertEquals(Code.IAPV4CancelPayment, cancelled.code)
        assertEquals(ResultAPI.CANCELED, cancelled.errorCode)
        assertNull(none)
        assertTrue(StandInBilling.ownedSkus().isEmpty())

        val receipt = paidPurchase("gem_100", "order-7")
        assertEquals("gem_100", receipt.product.marketPid)
        assertEquals("order-7", receipt.additionalInfo)
        // verified maps each receipt to the player id it was verified for, so one purchase gives
        // one entry, for this guest.
        assertEquals(listOf(player.playerId.toString()), IapV4.verified.values.toList())

        assertTrue(finish("gem_100").isSuccess)
        assertTrue(StandInBilling.ownedSkus().isEmpty())
        // Every verified receipt has been finished, and the gem is consumed on Play.
        assertEquals(IapV4.verified.keys, IapV4.finished)
    }

    @Test
    fun `purchaseSubscriptionUpdate replaces the old subscription`() {
        connectWithProducts()
        paidPurchase("vip_month")
        // Buying vip_month_plus with vip_month as oldPid leaves only the new subscription owned.
        val receipt = paidPurchase("vip_month_plus", oldPid = "vip_month")
        assertEquals("vip_month_plus", receipt.product.marketPid)
        assertEquals(listOf("vip_month_plus"), StandInBilling.ownedSkus())
        assertTrue(finish("vip_month_plus").isSuccess)
        // Finishing a subscription does not consume it, so it stays owned.
        assertEquals(listOf("vip_month_plus"), StandInBilling.ownedSkus())
    }

    /** Runs [block] while the device's background workers are all busy, so what the SDK starts there waits for them. */
    private fun whileWorkersBusy(block: () -> Unit) {
        // At least 2 workers, because Dispatchers.Default runs one thread per processor but never
        // fewer than two.
        val workers = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        val busy = CountDownLatch(workers)
        val release = CountDownLatch(1)
        // Each coroutine counts down and then blocks, so busy.await returns only once every worker
        // is taken; work the SDK sends to Default then queues until release.
        repeat(workers) { CoroutineScope(Dispatchers.Default).launch { busy.countDown(); release.await() } }
        busy.await()
        // finally frees the workers even if block throws, so no later test is left without them.
        try { block() } finally { release.countDown() }
    }

    @Test
    fun `a second subscription update before the first one starts is refused as in progress`() {
        connectWithProducts()
        paidPurchase("vip_month")
        StandInBilling.payNext()
        fun update(done: (Pair<ResultAPI, IAPV4Receipt?>) -> Unit) = IAPV4.purchaseSubscriptionUpdate("vip_month_plus", "vip_month", null,
            object : IAPV4.IAPV4PurchaseListener {
                override fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?) = done(result to receipt)
            })
        var second: ResultAPI? = null
        // Both updates are made before either can start on a worker, so the second finds the first
        // still pending and is refused; answer waits only for the first one.
        val (first, receipt) = answer { done -> whileWorkersBusy { update(done); update { second = it.first } } }
        assertTrue(first.toString(), first.isSuccess)
        assertEquals("vip_month_plus", receipt!!.product.marketPid)
        assertEquals(Code.IAPV4InProgressPurchasing, second?.code)
    }

    @Test
    fun `restore returns owned unfinished purchases with their additionalInfo, or nothing to restore, and only to their player`() {
        connectWithProducts()
        val (nothing, noReceipts) = restore()
        assertEquals(Code.IAPV4NothingToRestore, nothing.code)
        assertNull(noReceipts)

        paidPurchase("gem_500", "info-5")
        paidPurchase("vip_month")
        val (restored, receipts) = restore()
        assertTrue(restored.isSuccess)
        assertEquals(listOf("gem_500" to "info-5"), receipts!!.map { it.product.marketPid to it.additionalInfo })
        assertEquals(listOf("vip_month"), restore(subscriptions = true).second!!.map { it.product.marketPid })

        // A new guest is a different player, and the server refuses the earlier player's purchases
        // with IAPV4ResponseError and no receipts.
        signInAsNewGuest()
        val (refused, none) = restore()
        assertEquals(Code.IAPV4ResponseError, refused.code)
        assertNull(none)
    }

    @Test
    fun `transactionMultiFinish finishes several at once and reports each`() {
        connectWithProducts()
        paidPurchase("gem_100")
        paidPurchase("gem_500")
        // vip_month was never bought, so its result is NOT_OWNED; the results and pids come back
        // in the order they were asked.
        val (results, pids) = answer<Pair<ArrayList<ResultAPI>, ArrayList<String>>> { done ->
            IAPV4.transactionMultiFinish(arrayListOf("gem_100", "gem_500", "vip_month"), object : IAPV4.IAPV4TransactionMultiFinishListener {
                override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) =
                    done(resultList to marketPidList)
            })
        }
        assertEquals(listOf("gem_100", "gem_500", "vip_month"), pids)
        assertEquals(listOf(ResultAPI.SUCCESS, ResultAPI.SUCCESS, ResultAPI.NOT_OWNED), results.map { it.errorCode })
        // Both gems were consumed, and exactly two finishes were reported to the server.
        assertTrue(StandInBilling.ownedSkus().isEmpty())
        assertEquals(2, IapV4.finished.size)
    }

    @Test
    fun `a purchase before marketConnect, of an unknown or empty pid, or signed out fails with its code`() {
        // No connect has been made yet and the game Activity is gone, so purchase answers
        // IAPV4NeedMarketConnect.
        game.pause().stop().destroy()
        assertEquals(Code.IAPV4NeedMarketConnect, purchase("gem_100").first.code)
        connectWithProducts()
        // A pid missing from the lists and a blank pid both answer IAPV4EmptyParamMarketPID.
        assertEquals(Code.IAPV4EmptyParamMarketPID, purchase("no_such_pid").first.code)
        assertEquals(Code.IAPV4EmptyParamMarketPID, purchase(" ").first.code)
        var signedOut = false
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI?) { signedOut = true }
        })
        // Sign-out answers on the main looper; after it, both purchase and connect answer
        // IAPV4NeedSignIn.
        awaitMain { signedOut }
        assertEquals(Code.IAPV4NeedSignIn, purchase("gem_100").first.code)
        assertEquals(Code.IAPV4NeedSignIn, connect().first.code)
    }
}
