/*
 * Runs IAPV4 purchases on vivo (market id 7) and Xiaomi (market id 8) through IAPV4TestBase.
 * Before each test both SDK objects are reset and a guest signs in. IapV4.verified maps each
 * receipt's uniqueId to the guest's player id kept in playerVid, which ties server verification to
 * the signed-in player. Restores idle the main looper for two seconds before their answer is
 * awaited. One test drops a pay result and shows getProductInfo recovering it. Completion is
 * checked on both sides: the store's completed set and IapV4.finished.
 */
package com.galvivo.iapv4

import android.os.Looper
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.example.GameActivity
import com.vivo.unionsdk.open.StandInVivo
import com.xiaomi.gamecenter.sdk.StandInXiaomi
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.IapV4

/**
 * IAP V4 on the vivo and Xiaomi stores, from the game's calls on IAPV4, against the vivo and Xiaomi SDK stand-ins and
 * the stand-in server (which lists only the market under test). The player signs in as a guest through AuthV4.
 */
class VivoXiaomiTest : IAPV4TestBase() {
    /**
     * Set in startGame from signInGuest's playerId as text, and compared with the values of
     * IapV4.verified.
     */
    private lateinit var playerVid: String

    @Before
    fun startGame() {
        StandInVivo.reset()
        StandInXiaomi.reset()
        Robolectric.buildActivity(GameActivity::class.java).setup()
        authSetup()
        playerVid = signInGuest().playerId.toString()
    }

    private fun connectWithProducts(marketId: Int) {
        assertTrue(connect(marketId).first.isSuccess)
        assertTrue(products().first.isSuccess)
    }

    /**
     * Calls IAPV4.purchase directly rather than through answer, so nothing waits for a result. The
     * lost-callback test uses it because that result is never meant to arrive.
     */
    private fun purchaseCall(pid: String, info: String?, done: (Pair<ResultAPI, IAPV4Receipt?>) -> Unit) =
        IAPV4.purchase(pid, info, object : IAPV4.IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?) = done(result to receipt)
        })

    /** Restore; vivo looks for missed orders for two seconds first. */
    private fun restoreAfterMissedOrders() = restore { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000)) }

    @Test
    fun `marketConnect connects vivo or Xiaomi, and getProductInfo lists the server's products`() {
        // Both markets connect in turn within one test. After connect(8), products() lists the
        // Xiaomi ids rather than the vivo ones.
        assertEquals(ResultAPI.SUCCESS to arrayListOf(IAPV4Type.VIVO_APPSTORE), connect(7).let { it.first.errorCode to it.second })
        assertEquals(listOf("vivo_gem_60" to 6.0, "vivo_gem_300" to 30.0), products().second!!.map { it.marketPid to it.price })
        assertEquals(ResultAPI.SUCCESS to arrayListOf(IAPV4Type.XIAOMI_APPSTORE), connect(8).let { it.first.errorCode to it.second })
        assertEquals(listOf("mi_gem_60", "mi_gem_300"), products().second!!.map { it.marketPid })
    }

    @Test
    fun `vivo purchase ends unpaid by default, a paid one is signed, verified and finished`() {
        connectWithProducts(7)
        val (cancelled, none) = purchase("vivo_gem_60")
        // vivo reports an unpaid purchase as IAPV4CancelPayment, while Xiaomi below reports
        // IAPV4FailPayment.
        assertEquals(Code.IAPV4CancelPayment, cancelled.code)
        assertNull(none)

        StandInVivo.payNext()
        val (paid, receipt) = purchase("vivo_gem_60", "order-1")
        assertTrue(paid.toString(), paid.isSuccess)
        assertEquals("vivo_gem_60" to "order-1", receipt!!.product.marketPid to receipt.additionalInfo)
        // verified holds exactly one entry, keyed by the receipt's uniqueId and mapped to the
        // guest's player id.
        assertEquals(mapOf(receipt.uniqueId to playerVid), IapV4.verified)

        assertTrue(finish("vivo_gem_60").isSuccess)
        assertEquals(setOf(receipt.uniqueId), StandInVivo.completed)
        assertEquals(setOf(receipt.uniqueId), IapV4.finished)
        // A second finish on vivo answers IAPV4ResponseError, whereas the ONE store and Galaxy
        // tests get NOT_OWNED.
        assertEquals(Code.IAPV4ResponseError, finish("vivo_gem_60").code)
    }

    @Test
    fun `a vivo product priced 19,9 is ordered at 1990 fen, signed, paid and verified`() {
        // Finds market 7's entry in IapV4.data's markets array. Its first product's price is
        // changed before connecting, so the product list is read with the new price.
        val market = IapV4.data.getJSONArray("markets").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getInt("market_id") == 7 }
        // In doubles, 19.9 * 100 is 1989.9999999999998, so turning this price into 1990 fen needs
        // rounding. The paid and verified purchase shows the order went through at this price.
        market.getJSONArray("products").getJSONObject(0).put("price", 19.9)
        connectWithProducts(7)
        StandInVivo.payNext()
        val (paid, receipt) = purchase("vivo_gem_60")
        assertTrue(paid.toString(), paid.isSuccess)
        assertEquals(mapOf(receipt!!.uniqueId to playerVid), IapV4.verified)
        assertTrue(finish("vivo_gem_60").isSuccess)
    }

    @Test
    fun `vivo restore hands back the unfinished purchase`() {
        connectWithProducts(7)
        StandInVivo.payNext()
        // The purchase is left unfinished so that the restore below returns it with its info.
        purchase("vivo_gem_300", "r-1")
        val (restored, receipts) = restoreAfterMissedOrders()
        assertTrue(restored.toString(), restored.isSuccess)
        assertEquals(listOf("vivo_gem_300" to "r-1"), receipts!!.map { it.product.marketPid to it.additionalInfo })
        assertTrue(finish("vivo_gem_300").isSuccess)
        // After finish, the same restore finds nothing and answers IAPV4NothingToRestore.
        assertEquals(Code.IAPV4NothingToRestore, restoreAfterMissedOrders().first.code)
    }

    @Test
    fun `vivo orders whose pay result was lost come back through the miss-order handler and are finished`() {
        connectWithProducts(7)
        StandInVivo.payNext()
        val delivered = purchase("vivo_gem_60").second!!
        // The first purchase was delivered normally. This one is paid, but its result is dropped,
        // and purchaseCall's callback throws if it is ever called.
        StandInVivo.payNext(callbackLost = true)
        purchaseCall("vivo_gem_300", "lost") { throw AssertionError("the pay result was lost") }
        // No answer arrives for the lost order, so the test waits until the store has recorded two
        // paid orders.
        awaitMain { StandInVivo.paid.size == 2 }

        // getProductInfo queries vivo's missed orders: the lost one becomes a transaction, the delivered one is acknowledged
        assertTrue(products().first.isSuccess)
        // Both finishes succeed: the lost order became a transaction through getProductInfo, and
        // the delivered one is finished as usual.
        assertTrue(finish("vivo_gem_300").isSuccess)
        assertTrue(finish("vivo_gem_60").isSuccess)
        // No receipt reached the test for the lost order, so its id is found as the paid key that
        // differs from the delivered receipt's uniqueId.
        val lost = StandInVivo.paid.keys.first { it != delivered.uniqueId }
        assertEquals(setOf(delivered.uniqueId, lost), StandInVivo.completed)
        assertTrue(lost in IapV4.finished)
    }

    @Test
    fun `Xiaomi purchase ends unpaid by default, a paid one is verified, restored and finished`() {
        connectWithProducts(8)
        // Without payNext, Xiaomi fails the purchase with IAPV4FailPayment rather than a cancel
        // code.
        assertEquals(Code.IAPV4FailPayment, purchase("mi_gem_60").first.code)

        StandInXiaomi.payNext()
        val (paid, receipt) = purchase("mi_gem_60", "mi-1")
        assertTrue(paid.toString(), paid.isSuccess)
        assertEquals("mi_gem_60" to "mi-1", receipt!!.product.marketPid to receipt.additionalInfo)
        assertEquals(mapOf(receipt.uniqueId to playerVid), IapV4.verified)

        // The Xiaomi restore also idles two seconds, and it returns the unfinished purchase with
        // its info.
        val (restored, receipts) = restoreAfterMissedOrders()
        assertTrue(restored.isSuccess)
        assertEquals(listOf("mi_gem_60" to "mi-1"), receipts!!.map { it.product.marketPid to it.additionalInfo })

        assertTrue(finish("mi_gem_60").isSuccess)
        // Only this receipt's uniqueId is finished, and after that restore finds nothing.
        assertEquals(setOf(receipt.uniqueId), IapV4.finished)
        assertEquals(Code.IAPV4NothingToRestore, restoreAfterMissedOrders().first.code)
    }

    @Test
    fun `a Xiaomi purchase without a Xiaomi sign-in fails with need sign-in`() {
        // refuseLogin is set before connecting. Connect and getProductInfo still succeed, and only
        // the purchase fails, with IAPV4NeedSignIn.
        StandInXiaomi.refuseLogin()
        connectWithProducts(8)
        assertEquals(Code.IAPV4NeedSignIn, purchase("mi_gem_60").first.code)
    }
}
