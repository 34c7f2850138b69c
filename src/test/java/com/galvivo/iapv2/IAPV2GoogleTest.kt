/*
 * Drives IAP V2 through IapV2Game's helpers, each of which makes one call and waits on the main
 * looper for its single listener answer. Before initialize, tests set the server's market ids with
 * IapV2.markets. StandInBilling.payNext makes the next Play payment succeed, and
 * IapV2.dropNextPurchase loses the server's answer to a purchase. The tests then check the
 * ResultAPI codes, receipts and IAP.selectedMarket that the game sees. Ending the game Activity
 * ends the session, so after that initialize has to be called again before any other call.
 */
package com.galvivo.iapv2

import android.webkit.WebView
import com.android.billingclient.api.StandInBilling
import com.galvivo.IAP
import com.galvivo.IAP.IAPType
import com.galvivo.PostingWebView
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import standin.IapV2

/**
 * IAP V2 from the game's calls on IAP: markets and their selection, and Google Play's shop, purchase and restore
 * against the Play Billing stand-in and the stand-in server.
 */
@Config(shadows = [PostingWebView::class])
class IAPV2GoogleTest : IapV2Game() {
    /**
     * Turns the listener's result and receipt list into one pair that answer can wait for, the
     * same way the base class wraps the other calls.
     */
    private fun restore() = answer<Pair<ResultAPI, ArrayList<IAP.IAPReceipt>>> { done ->
        IAP.restoreReceipt(object : IAP.IAPRestoreReceiptListener {
            override fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAP.IAPReceipt>) = done(result to receiptList)
        })
    }

    /**
     * This helper only works when no page opens: with one market the SDK answers straight away,
     * but with several it opens a page, so the test below calls showMarketSelection by hand.
     */
    private fun selection() = answer<Pair<ResultAPI, ArrayList<IAPType>?>> { done ->
        IAP.showMarketSelection(object : IAP.IAPMarketInfoListener {
            override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>?) = done(result to iapTypeList)
        })
    }

    @Test
    fun `initialize with the server's one market selects it`() {
        val (result, markets) = initialize()
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(IAPType.GOOGLE_PLAYSTORE), markets)
        assertEquals(IAPType.GOOGLE_PLAYSTORE, IAP.selectedMarket)
        // With a single market, showMarketSelection answers with that market at once, without
        // starting any activity.
        assertEquals(listOf(IAPType.GOOGLE_PLAYSTORE), selection().second)
        // The end of the game's Activity ends the session: the next call needs initialize again.
        game.pause().stop().destroy()
        assertEquals(ResultAPI.NEED_INITIALIZE, shop("kr").first.errorCode)
    }

    @Test
    fun `initialize with no market from the server fails`() {
        // Calling markets with no ids leaves the server's list empty, so initialize answers
        // IAPFailMarketInitialize together with a null list.
        IapV2.markets()
        assertEquals(Code.IAPFailMarketInitialize to null, initialize().let { it.first.code to it.second })
    }

    @Test
    fun `with several markets the selection page reports the market the player chose`() {
        IapV2.markets(2, 3)
        // Only the set of markets is compared, not their order; with two markets nothing is
        // selected until the player picks one.
        assertEquals(setOf(IAPType.GOOGLE_PLAYSTORE, IAPType.HIVE_LEBI), initialize().second!!.toSet())
        assertEquals(null, IAP.selectedMarket)

        var chosen: Pair<ResultAPI, ArrayList<IAPType>?>? = null
        IAP.showMarketSelection(object : IAP.IAPMarketInfoListener {
            override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>?) { chosen = result to iapTypeList }
        })
        val page = openUi()
        // The selection page is the first child of the HiveUiActivity's content view, and
        // PostingWebView records each URL and body the page was posted with.
        val webView = page.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // single() also checks that the page was posted exactly once.
        val (url, posted) = Shadow.extract<PostingWebView>(webView).posts.single()
        val body = JSONObject(posted)
        assertTrue(url, url.endsWith("/iap/select_market"))
        assertTrue(body.has("game_language") && body.has("language"))
        // Feeds the page's interwork link to the client, as a tap would; true means the SDK's
        // client handled the URL instead of letting the WebView load it.
        @Suppress("DEPRECATION")
        assertTrue(Shadow.extract<PostingWebView>(webView).webViewClient
            .shouldOverrideUrlLoading(webView, "interwork://iap/selectmarket?market_id=3"))
        // close waits until the link has made the page finish; only after that is the listener's
        // answer awaited.
        close(page)
        awaitMain { chosen != null }
        assertEquals(listOf(IAPType.HIVE_LEBI), chosen!!.second)
        assertEquals(IAPType.HIVE_LEBI, IAP.selectedMarket)
        // The choice is kept for the next initialize.
        assertEquals(IAPType.HIVE_LEBI, initialize().let { IAP.selectedMarket })
    }

    @Test
    fun `getShopInfo returns the shop's products`() {
        initialize()
        val (result, shop, balance) = shop("kr")
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("KR", shop!!.locationCode)
        // Each game pid carries the location prefix and maps to a bare Play product id; the shop
        // was requested with lowercase kr and reports its location as KR.
        assertEquals(listOf("kr_gem_100" to "gem_100", "kr_gem_500" to "gem_500"), shop.productList.map { it.gamePid to it.marketPid })
        assertEquals(1.99, shop.productList[0].price, 0.0)
        assertEquals(0, balance)
        // A location that has no shop on the server answers RESPONSE_FAIL.
        assertEquals(ResultAPI.RESPONSE_FAIL, shop("jp").first.errorCode)
    }

    @Test
    fun `a Google Play purchase ends unpaid by default, and a paid one returns the receipt`() {
        initialize()
        // The shop is loaded before any purchase; the upper-case KR is accepted here too.
        shop("KR")
        // Without payNext, the Play flow ends unpaid and the SDK reports IAPCancelPayment.
        val (cancelled, _) = purchase("kr_gem_100")
        assertEquals(Code.IAPCancelPayment, cancelled.code)

        // payNext lets only the next purchase flow be paid.
        StandInBilling.payNext()
        val (paid, receipt) = purchase("kr_gem_100", "order-1")
        assertTrue(paid.toString(), paid.isSuccess)
        assertEquals("kr_gem_100", receipt.product!!.gamePid)
        assertEquals("order-1", receipt.additionalInfo)
        // The receipt carries the transaction id the server recorded when it granted the item, and
        // the Play purchase is then consumed, so nothing stays owned.
        assertEquals(IapV2.granted.values.single(), receipt.iapTransactionId)
        assertTrue(StandInBilling.ownedSkus().isEmpty())
    }

    @Test
    fun `restoreReceipt hands back a paid purchase whose answer was lost`() {
        initialize()
        shop("KR")
        // With no purchase made yet, there is nothing owned to restore.
        assertEquals(Code.IAPNothingToRestore, restore().first.code)

        StandInBilling.payNext()
        // The server's answer to the next purchase is lost: Play is paid but the game gets a
        // failure, and gem_500 stays owned and unconsumed.
        IapV2.dropNextPurchase()
        assertTrue(purchase("kr_gem_500").first.isFailure)
        assertEquals(listOf("gem_500"), StandInBilling.ownedSkus())

        // restore finds the owned gem_500, maps it back to the shop's kr_gem_500, returns it with
        // a transaction id and consumes it.
        val (restored, receipts) = restore()
        assertTrue(restored.toString(), restored.isSuccess)
        assertEquals(listOf("kr_gem_500"), receipts.map { it.product!!.gamePid })
        assertNotNull(receipts[0].iapTransactionId)
        assertTrue(StandInBilling.ownedSkus().isEmpty())
    }

    @Test
    fun `Google Play answers getBalanceInfo and showCharge with not-supported`() {
        initialize()
        // On Google Play, getBalanceInfo answers with the code IAPMarketNotSupportedAPI, while
        // showCharge reports NOT_SUPPORTED as its error code.
        assertEquals(Code.IAPMarketNotSupportedAPI, balance().first.code)
        val charge = answer<Pair<ResultAPI, Int>> { done -> IAP.showCharge(balanceListener(done)) }
        assertEquals(ResultAPI.NOT_SUPPORTED, charge.first.errorCode)
    }
}
