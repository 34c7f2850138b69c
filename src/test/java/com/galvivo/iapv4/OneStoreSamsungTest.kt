/*
 * Drives purchases on ONE store (market ids 3 and 9) and the Galaxy Store (market id 5) through
 * IAPV4TestBase's helpers. startGame resets the three store objects before the game Activity
 * starts and a guest signs in, so no payment setting, owned item or pending flow carries over from
 * an earlier test. Each store cancels a purchase until the test calls that store's payNext. After
 * a paid purchase the test checks the receipt, the store object's owned list, and IapV4's verified
 * and finished records, both before and after transactionFinish.
 */
package com.galvivo.iapv4

import com.gaa.sdk.iap.StandInOneStore
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.example.GameActivity
import com.samsung.android.sdk.iap.lib.helper.StandInGalaxy
import com.skplanet.dodo.StandInDodo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import standin.IapV4

/**
 * IAP V4 on ONE store (current SDK and API v4) and the Galaxy Store, from the game's calls on IAPV4, against the store
 * stand-ins and the stand-in server, whose market list each test sets. The player signs in as a new guest.
 */
class OneStoreSamsungTest : IAPV4TestBase() {
    /**
     * The resets come before buildActivity, so the game starts against empty stores.
     */
    @Before
    fun startGame() {
        StandInOneStore.reset()
        StandInDodo.reset()
        StandInGalaxy.reset()
        Robolectric.buildActivity(GameActivity::class.java).setup()
        authSetup()
        signInGuest()
    }

    private fun connectWithProducts(marketId: Int) {
        // The result's text is used as the assertion message, so a failed connect shows the
        // ResultAPI that caused it.
        connect(marketId).first.let { assertTrue(it.toString(), it.isSuccess) }
        assertTrue(products().first.isSuccess)
    }

    /** A purchase ends cancelled by default; once [payNext] sets the store, it comes back verified. */
    private fun cancelledThenPaid(pid: String, info: String, payNext: () -> Unit): IAPV4Receipt {
        // With no payNext yet, the purchase returns IAPV4CancelPayment and a null receipt.
        val (cancelled, none) = purchase(pid)
        assertEquals(Code.IAPV4CancelPayment, cancelled.code)
        assertNull(none)
        payNext()
        val (paid, receipt) = purchase(pid, info)
        assertTrue(paid.toString(), paid.isSuccess)
        assertEquals(pid to info, receipt!!.product.marketPid to receipt.additionalInfo)
        // Exactly one verified entry after the paid purchase shows that the cancelled purchase
        // left nothing verified.
        assertEquals(1, IapV4.verified.size)
        return receipt
    }

    @Test
    fun `ONE store connects with the licence key and lists its products at the store's prices`() {
        // Market id 3 connects as ONESTORE alone. Comparing errorCode with SUCCESS checks the
        // outcome without matching the whole ResultAPI.
        assertEquals(ResultAPI.SUCCESS to arrayListOf(IAPV4Type.ONESTORE), connect(3).let { it.first.errorCode to it.second })
        assertEquals(listOf("gem_1200" to 1200.0, "gem_6000" to 5900.0), products().second!!.map { it.marketPid to it.price })
        assertEquals(listOf("pass_month"), products(subscriptions = true).second!!.map { it.marketPid })
    }

    @Test
    fun `ONE store purchase is paid only when the store is set to, and transactionFinish consumes it`() {
        connectWithProducts(3)
        val receipt = cancelledThenPaid("gem_1200", "order-1") { StandInOneStore.payNext() }
        // Receipts from market 3 report version 6. Market 9, further down, reports the same
        // ONESTORE type with version 4.
        assertEquals(IAPV4Type.ONESTORE to 6, receipt.type to receipt.version)
        assertEquals(listOf("gem_1200"), StandInOneStore.ownedProductIds())
        assertTrue(finish("gem_1200").isSuccess)
        // transactionFinish consumes the item, so the store no longer lists it as owned.
        assertTrue(StandInOneStore.ownedProductIds().isEmpty())
        // Every verified receipt id is also finished, and no others are.
        assertEquals(IapV4.verified.keys, IapV4.finished)
        // A second finish on the same pid finds nothing left to consume and answers NOT_OWNED.
        assertEquals(ResultAPI.NOT_OWNED, finish("gem_1200").errorCode)
    }

    @Test
    fun `ONE store restore returns the owned unfinished purchases`() {
        connectWithProducts(3)
        // Before any purchase, restore answers IAPV4NothingToRestore rather than success with an
        // empty list.
        assertEquals(Code.IAPV4NothingToRestore, restore().first.code)
        StandInOneStore.payNext()
        // The purchase is left unfinished, so restore has something to hand back, including the
        // info passed here.
        assertTrue(purchase("gem_6000", "info-6").first.isSuccess)
        val (restored, receipts) = restore()
        assertTrue(restored.isSuccess)
        assertEquals(listOf("gem_6000" to "info-6"), receipts!!.map { it.product.marketPid to it.additionalInfo })
    }

    @Test
    fun `ONE store asking for its login or an update starts that flow, and the next call goes through`() {
        // requireUpdate makes this connect fail and start exactly one update flow. The
        // connectWithProducts that follows succeeds, so the requirement holds for one call only.
        StandInOneStore.requireUpdate()
        assertEquals(Code.IAPV4FailMarketConnect, connect(3).first.code)
        assertEquals(1, StandInOneStore.updateFlows)
        connectWithProducts(3)

        StandInOneStore.requireLogin()
        // Payment is set to go through, yet the login requirement still makes this purchase fail
        // with IAPV4FailPayment.
        StandInOneStore.payNext()
        assertEquals(Code.IAPV4FailPayment, purchase("gem_1200").first.code)
        // The login flow is counted asynchronously, so the test waits on the main thread until
        // loginFlows reaches one.
        awaitMain { StandInOneStore.loginFlows == 1 }
        // Payment is set again before the retry, which then succeeds and can be finished.
        StandInOneStore.payNext()
        assertTrue(purchase("gem_1200").first.isSuccess)
        assertTrue(finish("gem_1200").isSuccess)
    }

    @Test
    fun `ONE store API v4 connects with the app id and lists its products`() {
        // Market id 9 connects as ONESTORE_API4, although its receipts below report the ONESTORE
        // type.
        assertEquals(ResultAPI.SUCCESS to arrayListOf(IAPV4Type.ONESTORE_API4), connect(9).let { it.first.errorCode to it.second })
        val items = products().second!!
        assertEquals(listOf("gold_1100" to 1100.0, "gold_5500" to 5500.0), items.map { it.marketPid to it.price })
        assertEquals("KRW", items[0].currency)
    }

    @Test
    fun `ONE store API v4 purchase is paid only when the store is set to, restore hands it back and transactionFinish closes it`() {
        connectWithProducts(9)
        assertEquals(Code.IAPV4NothingToRestore, restore().first.code)
        // For market 9, payment is set through StandInDodo rather than StandInOneStore.
        val receipt = cancelledThenPaid("gold_1100", "order-4") { StandInDodo.payNext() }
        assertEquals(IAPV4Type.ONESTORE to 4, receipt.type to receipt.version)

        val (restored, receipts) = restore()
        assertTrue(restored.isSuccess)
        // restore returns the paid, unfinished purchase together with its additionalInfo.
        assertEquals(listOf("gold_1100" to "order-4"), receipts!!.map { it.product.marketPid to it.additionalInfo })

        assertTrue(finish("gold_1100").isSuccess)
        assertEquals(IapV4.verified.keys, IapV4.finished)
        // Once finished, the purchase no longer restores, and a second finish answers NOT_OWNED.
        assertEquals(Code.IAPV4NothingToRestore, restore().first.code)
        assertEquals(ResultAPI.NOT_OWNED, finish("gold_1100").errorCode)
    }

    @Test
    fun `Galaxy Store connects and lists its items and subscriptions apart`() {
        // Market id 5 connects as SAMSUNG_GALAXYSTORE. getProductInfo and
        // getSubscriptionProductInfo then return separate lists.
        assertEquals(ResultAPI.SUCCESS to arrayListOf(IAPV4Type.SAMSUNG_GALAXYSTORE), connect(5).let { it.first.errorCode to it.second })
        assertEquals(listOf("coin_100" to 0.99, "coin_500" to 3.99), products().second!!.map { it.marketPid to it.price })
        assertEquals(listOf("premium_month"), products(subscriptions = true).second!!.map { it.marketPid })
    }

    @Test
    fun `Galaxy Store purchase is paid only when the store is set to, and transactionFinish consumes it`() {
        connectWithProducts(5)
        cancelledThenPaid("coin_100", "order-5") { StandInGalaxy.payNext() }
        // The item stays owned in the store until transactionFinish consumes it.
        assertEquals(listOf("coin_100"), StandInGalaxy.ownedItemIds())
        assertTrue(finish("coin_100").isSuccess)
        assertTrue(StandInGalaxy.ownedItemIds().isEmpty())
        assertEquals(IapV4.verified.keys, IapV4.finished)
        assertEquals(ResultAPI.NOT_OWNED, finish("coin_100").errorCode)
    }

    @Test
    fun `Galaxy Store restore returns the owned unconsumed items`() {
        connectWithProducts(5)
        assertEquals(Code.IAPV4NothingToRestore, restore().first.code)
        StandInGalaxy.payNext()
        // The item is left unconsumed so that restore returns it along with its info.
        assertTrue(purchase("coin_500", "info-5").first.isSuccess)
        val (restored, receipts) = restore()
        assertTrue(restored.isSuccess)
        assertEquals(listOf("coin_500" to "info-5"), receipts!!.map { it.product.marketPid to it.additionalInfo })
    }
}
