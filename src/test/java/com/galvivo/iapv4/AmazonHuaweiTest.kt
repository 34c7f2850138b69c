/*
 * Exercises IAPV4 on the Amazon Appstore and Huawei AppGallery, resetting StandInAppstore and
 * StandInHuaweiIap and signing a guest in before each test. IAPV4TestBase's helpers make each call
 * and wait for its answer, and run a between step while the game waits. For Huawei that step is
 * storeScreen: it starts the screen the SDK asked a result from and delivers that result to the
 * game Activity, as Android would. Purchases of hw_ pids go through this screen; Amazon's do not.
 * payNext makes the next payment succeed, and IapV4.verified and IapV4.finished show what the
 * server saw.
 */
package com.galvivo.iapv4

import com.amazon.device.iap.StandInAppstore
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.example.GameActivity
import com.huawei.hms.iap.StandInHuaweiIap
import com.huawei.hms.iap.StandInIapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.IapV4

/**
 * IAP V4 on the Amazon Appstore and on Huawei, from the game's calls on IAPV4, against the store stand-ins and the
 * stand-in server, whose market list names the store. Huawei's screens (payment, sign-in) answer through the game
 * Activity's onActivityResult.
 */
class AmazonHuaweiTest : IAPV4TestBase() {
    private lateinit var game: ActivityController<GameActivity>

    @Before
    fun startGame() {
        StandInAppstore.reset()
        StandInHuaweiIap.reset()
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        authSetup()
        signInGuest()
    }

    /** Android's part while the game waits: the store screen the SDK opened for result runs, and its result reaches the game. */
    private fun storeScreen() {
        val shadow = shadowOf(game.get())
        // The SDK starts the store screen on the main looper, so the test waits for it before
        // taking it off the queue.
        awaitMain { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.nextStartedActivityForResult
        // The game pauses as the screen comes up, and the screen's result code and Intent go to
        // the game. The game then resumes before the screen is torn down, in the order Android
        // uses.
        game.pause()
        val screen = Robolectric.buildActivity(StandInIapActivity::class.java, started.intent).setup()
        shadow.receiveResult(started.intent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
        game.resume()
        screen.pause().stop().destroy()
    }

    private fun connect(type: IAPV4Type, storeScreen: Boolean = false) =
        connect(type.value, between = if (storeScreen) ::storeScreen else ({}))

    private fun connectWithProducts(type: IAPV4Type) {
        // Every purchase and restore test below starts here, with both the item list and the
        // subscription list loaded.
        connect(type).first.let { assertTrue(it.toString(), it.isSuccess) }
        assertTrue(products().first.isSuccess)
        assertTrue(products(subscriptions = true).first.isSuccess)
    }

    /**
     * hw_ pids belong to Huawei, whose payment screen has to run before the purchase can answer.
     */
    private fun storePurchase(pid: String, info: String? = null) =
        purchase(pid, info, between = if (pid.startsWith("hw_")) ::storeScreen else ({}))

    private fun paidPurchase(pid: String, info: String? = null): IAPV4Receipt {
        // Makes the next payment on the store that matches the pid succeed.
        if (pid.startsWith("hw_")) StandInHuaweiIap.payNext() else StandInAppstore.payNext()
        val (result, receipt) = storePurchase(pid, info)
        assertTrue(result.toString(), result.isSuccess)
        return receipt!!
    }

    private fun assertProducts(type: IAPV4Type, currency: String, items: List<Pair<String, Double>>, subscriptions: List<Pair<String, Double>>) {
        // Connecting with a single type answers a list holding only that type.
        assertEquals(ResultAPI.SUCCESS to arrayListOf(type), connect(type).let { it.first.errorCode to it.second })
        val (result, list) = products()
        assertTrue(result.isSuccess)
        assertEquals(items, list!!.map { it.marketPid to it.price })
        // The first item's currency is the store's own, and its title comes from the store as 100
        // Gems.
        assertEquals(listOf(currency, "100 Gems"), listOf(list[0].currency, list[0].title))
        assertEquals(subscriptions, products(subscriptions = true).second!!.map { it.marketPid to it.price })
    }

    @Test
    fun `Amazon marketConnect, and the product lists carry the Appstore's prices`() {
        assertProducts(IAPV4Type.AMAZON_APPSTORE, "USD", listOf("amzn_gem_100" to 0.99, "amzn_gem_500" to 3.99), listOf("amzn_vip_month" to 4.99))
    }

    @Test
    fun `with Google Play and Amazon listed, marketConnect answers them in the server's order, and Google Play serves the calls`() {
        // connect(2, 4) lists two market ids; across five runs the answer keeps the server's order
        // every time.
        repeat(5) { assertEquals(arrayListOf(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4Type.AMAZON_APPSTORE), connect(2, 4).second) }
        // The products have Google Play's ids, so the first market listed serves the calls.
        assertEquals(listOf("gem_100", "gem_500"), products().second!!.map { it.marketPid })
    }

    @Test
    fun `Huawei marketConnect, after the player signs in to the store, and the product lists carry its prices`() {
        // Huawei starts signed out, so connect opens a sign-in screen; storeScreen runs it and
        // connect still succeeds.
        StandInHuaweiIap.signedIn = false
        assertEquals(IAPV4Type.HUAWEI_APPGALLERY to true, connect(IAPV4Type.HUAWEI_APPGALLERY, storeScreen = true).let { it.second!![0] to it.first.isSuccess })
        // assertProducts then connects again, this time without needing the screen.
        assertProducts(IAPV4Type.HUAWEI_APPGALLERY, "EUR", listOf("hw_gem_100" to 0.99, "hw_gem_500" to 3.99), listOf("hw_vip_month" to 4.99))
    }

    @Test
    fun `Amazon purchase fails unpaid by default, and a paid one is verified and fulfilled by transactionFinish`() {
        connectWithProducts(IAPV4Type.AMAZON_APPSTORE)
        // Unpaid, Amazon reports IAPV4FailPayment and no receipt, whereas Huawei below reports
        // IAPV4CancelPayment.
        val (unpaid, none) = storePurchase("amzn_gem_100")
        assertEquals(Code.IAPV4FailPayment, unpaid.code)
        assertNull(none)

        val receipt = paidPurchase("amzn_gem_100", "order-1")
        assertEquals("amzn_gem_100" to "order-1", receipt.product.marketPid to receipt.additionalInfo)
        // The server verified exactly this receipt's uniqueId, and the item stays owned until
        // transactionFinish.
        assertEquals(listOf(receipt.uniqueId), IapV4.verified.keys.toList())
        assertEquals(listOf("amzn_gem_100"), StandInAppstore.ownedSkus())

        assertTrue(finish("amzn_gem_100").isSuccess)
        assertTrue(StandInAppstore.ownedSkus().isEmpty())
        assertEquals(IapV4.verified.keys, IapV4.finished)
        // A second finish of the same pid finds nothing owned.
        assertEquals(ResultAPI.NOT_OWNED, finish("amzn_gem_100").errorCode)
    }

    @Test
    fun `Huawei purchase is cancelled unpaid by default, and a paid one is verified and consumed by transactionFinish`() {
        connectWithProducts(IAPV4Type.HUAWEI_APPGALLERY)
        val (cancelled, none) = storePurchase("hw_gem_100")
        assertEquals(Code.IAPV4CancelPayment, cancelled.code)
        assertNull(none)

        val receipt = paidPurchase("hw_gem_100", "order-2")
        assertEquals("hw_gem_100" to "order-2", receipt.product.marketPid to receipt.additionalInfo)
        assertEquals(1, IapV4.verified.size)
        // While hw_gem_100 is still owned and unfinished, buying it again answers
        // IAPV4NeedRestore.
        assertEquals(Code.IAPV4NeedRestore, storePurchase("hw_gem_100").first.code)

        assertTrue(finish("hw_gem_100").isSuccess)
        assertTrue(StandInHuaweiIap.ownedProductIds().isEmpty())
        // Finishing consumed the item on Huawei and reported it to the server, so finished holds
        // the verified keys.
        assertEquals(IapV4.verified.keys, IapV4.finished)
    }

    private fun assertRestore(gem: String, vip: String) {
        // Before any purchase, restore answers with no receipt list at all, not an empty one.
        val (nothing, noReceipts) = restore()
        assertEquals(Code.IAPV4NothingToRestore, nothing.code)
        assertNull(noReceipts)

        paidPurchase(gem, "info-5")
        // The subscription is bought without additionalInfo; only the item's restore carries
        // info-5.
        paidPurchase(vip)
        val (restored, receipts) = restore()
        assertTrue(restored.toString(), restored.isSuccess)
        assertEquals(listOf(gem to "info-5"), receipts!!.map { it.product.marketPid to it.additionalInfo })
        // Restoring with subscriptions returns only the subscription, kept apart from the items.
        assertEquals(listOf(vip), restore(subscriptions = true).second!!.map { it.product.marketPid })
    }

    @Test
    fun `Amazon restore returns the unfulfilled purchases by type`() {
        connectWithProducts(IAPV4Type.AMAZON_APPSTORE)
        assertRestore("amzn_gem_500", "amzn_vip_month")
    }

    @Test
    fun `Huawei restore returns the owned purchases by type`() {
        connectWithProducts(IAPV4Type.HUAWEI_APPGALLERY)
        assertRestore("hw_gem_500", "hw_vip_month")
    }
}
