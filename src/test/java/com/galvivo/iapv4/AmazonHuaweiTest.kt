package com.galvivo.iapv4

import com.amazon.device.iap.StandInAppstore
import com.galvivo.HiveTest
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Product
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
class AmazonHuaweiTest : HiveTest() {
    private lateinit var game: ActivityController<GameActivity>

    @Before
    fun startGame() {
        StandInAppstore.reset()
        StandInHuaweiIap.reset()
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        authSetup()
        signInGuest()
    }

    /**
     * Runs [call] and waits for its one answer. With [storeScreen], Android's part in between: the store screen the
     * SDK opened for result runs while the game is paused, and its result reaches the game.
     */
    private fun <T : Any> answer(storeScreen: Boolean = false, call: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        call { value = it }
        if (storeScreen) {
            val shadow = shadowOf(game.get())
            awaitMain { shadow.peekNextStartedActivityForResult() != null }
            val started = shadow.nextStartedActivityForResult
            game.pause()
            val screen = Robolectric.buildActivity(StandInIapActivity::class.java, started.intent).setup()
            shadow.receiveResult(started.intent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
            game.resume()
            screen.pause().stop().destroy()
        }
        awaitMain { value != null }
        return value!!
    }

    private fun connect(type: IAPV4Type, storeScreen: Boolean = false): Pair<ResultAPI, ArrayList<IAPV4Type>?> {
        IapV4.markets(type.value)
        return answer(storeScreen) { done ->
            IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPV4Type>?) = done(result to iapTypeList)
            })
        }
    }

    private fun products(subscriptions: Boolean = false) = answer<Pair<ResultAPI, ArrayList<IAPV4Product>?>> { done ->
        val listener = object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, productInfoList: ArrayList<IAPV4Product>?) = done(result to productInfoList)
        }
        if (subscriptions) IAPV4.getSubscriptionProductInfo(listener) else IAPV4.getProductInfo(listener)
    }

    private fun connectWithProducts(type: IAPV4Type) {
        connect(type).first.let { assertTrue(it.toString(), it.isSuccess) }
        assertTrue(products().first.isSuccess)
        assertTrue(products(subscriptions = true).first.isSuccess)
    }

    private fun purchase(pid: String, info: String? = null) =
        answer<Pair<ResultAPI, IAPV4Receipt?>>(storeScreen = pid.startsWith("hw_")) { done ->
            IAPV4.purchase(pid, info, object : IAPV4.IAPV4PurchaseListener {
                override fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?) = done(result to receipt)
            })
        }

    private fun paidPurchase(pid: String, info: String? = null): IAPV4Receipt {
        if (pid.startsWith("hw_")) StandInHuaweiIap.payNext() else StandInAppstore.payNext()
        val (result, receipt) = purchase(pid, info)
        assertTrue(result.toString(), result.isSuccess)
        return receipt!!
    }

    private fun restore(subscriptions: Boolean = false) = answer<Pair<ResultAPI, ArrayList<IAPV4Receipt>?>> { done ->
        val listener = object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, receiptList: ArrayList<IAPV4Receipt>?) = done(result to receiptList)
        }
        if (subscriptions) IAPV4.restoreSubscription(listener) else IAPV4.restore(listener)
    }

    private fun finish(pid: String) = answer<ResultAPI> { done ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }

    private fun assertProducts(type: IAPV4Type, currency: String, items: List<Pair<String, Double>>, subscriptions: List<Pair<String, Double>>) {
        assertEquals(ResultAPI.SUCCESS to arrayListOf(type), connect(type).let { it.first.errorCode to it.second })
        val (result, list) = products()
        assertTrue(result.isSuccess)
        assertEquals(items, list!!.map { it.marketPid to it.price })
        assertEquals(listOf(currency, "100 Gems"), listOf(list[0].currency, list[0].title))
        assertEquals(subscriptions, products(subscriptions = true).second!!.map { it.marketPid to it.price })
    }

    @Test
    fun `Amazon marketConnect, and the product lists carry the Appstore's prices`() {
        assertProducts(IAPV4Type.AMAZON_APPSTORE, "USD", listOf("amzn_gem_100" to 0.99, "amzn_gem_500" to 3.99), listOf("amzn_vip_month" to 4.99))
    }

    @Test
    fun `Huawei marketConnect, after the player signs in to the store, and the product lists carry its prices`() {
        StandInHuaweiIap.signedIn = false
        assertEquals(IAPV4Type.HUAWEI_APPGALLERY to true, connect(IAPV4Type.HUAWEI_APPGALLERY, storeScreen = true).let { it.second!![0] to it.first.isSuccess })
        assertProducts(IAPV4Type.HUAWEI_APPGALLERY, "EUR", listOf("hw_gem_100" to 0.99, "hw_gem_500" to 3.99), listOf("hw_vip_month" to 4.99))
    }

    @Test
    fun `Amazon purchase fails unpaid by default, and a paid one is verified and fulfilled by transactionFinish`() {
        connectWithProducts(IAPV4Type.AMAZON_APPSTORE)
        val (unpaid, none) = purchase("amzn_gem_100")
        assertEquals(Code.IAPV4FailPayment, unpaid.code)
        assertNull(none)

        val receipt = paidPurchase("amzn_gem_100", "order-1")
        assertEquals("amzn_gem_100" to "order-1", receipt.product.marketPid to receipt.additionalInfo)
        assertEquals(listOf(receipt.uniqueId), IapV4.verified.keys.toList())
        assertEquals(listOf("amzn_gem_100"), StandInAppstore.ownedSkus())

        assertTrue(finish("amzn_gem_100").isSuccess)
        assertTrue(StandInAppstore.ownedSkus().isEmpty())
        assertEquals(IapV4.verified.keys, IapV4.finished)
        assertEquals(ResultAPI.NOT_OWNED, finish("amzn_gem_100").errorCode)
    }

    @Test
    fun `Huawei purchase is cancelled unpaid by default, and a paid one is verified and consumed by transactionFinish`() {
        connectWithProducts(IAPV4Type.HUAWEI_APPGALLERY)
        val (cancelled, none) = purchase("hw_gem_100")
        assertEquals(Code.IAPV4CancelPayment, cancelled.code)
        assertNull(none)

        val receipt = paidPurchase("hw_gem_100", "order-2")
        assertEquals("hw_gem_100" to "order-2", receipt.product.marketPid to receipt.additionalInfo)
        assertEquals(1, IapV4.verified.size)
        assertEquals(Code.IAPV4NeedRestore, purchase("hw_gem_100").first.code)

        assertTrue(finish("hw_gem_100").isSuccess)
        assertTrue(StandInHuaweiIap.ownedProductIds().isEmpty())
        assertEquals(IapV4.verified.keys, IapV4.finished)
    }

    private fun assertRestore(gem: String, vip: String) {
        val (nothing, noReceipts) = restore()
        assertEquals(Code.IAPV4NothingToRestore, nothing.code)
        assertNull(noReceipts)

        paidPurchase(gem, "info-5")
        paidPurchase(vip)
        val (restored, receipts) = restore()
        assertTrue(restored.toString(), restored.isSuccess)
        assertEquals(listOf(gem to "info-5"), receipts!!.map { it.product.marketPid to it.additionalInfo })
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
