/*
 * Runs IAP V2 with market 3 alone, which initialize reports as HIVE_LEBI, after making the WeChat
 * SDK believe WeChat is installed; every test starts with the CN shop loaded. Purchases are paid
 * from the player's balance in IapV2.lebiBalances, keyed by the player id. When that balance is
 * too low, the SDK opens LebiStoreChargeDialog. showCharge opens an IAPWebViewDialog page whose
 * posts PostingWebView records. A top-up runs in a fixed order: the page's wxpay link starts
 * WeChat, IapV2 marks the order paid, WeChat's reply goes out through MMessageActV2, and
 * WXPayEntryActivity receives it, after which the page is posted again.
 */
package com.galvivo.iapv2

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import com.galvivo.IAP
import com.galvivo.IAP.IAPType
import com.galvivo.PostingWebView
import com.galvivo.R
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.lebi.LebiStoreChargeDialog
import com.galvivo.iapv4.lebi.WXPayEntryActivity
import com.prilerex.hiveprotocol.UrlManager
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import standin.IapV2

/**
 * IAP V2 on the Lebi store from the game's calls on IAP: the balance, purchases within and above it, and the charge
 * page with a WeChat Pay top-up, whose answer comes back the way WeChat sends it (its SDK's message to the app's
 * WXPayEntryActivity).
 */
@Config(shadows = [PostingWebView::class])
class IAPV2LebiTest : IapV2Game() {
    /**
     * The player id as text; it keys the server's balances and orders and is the vid the charge
     * page posts.
     */
    private val vid get() = player.playerId.toString()

    /** WeChat is installed on the device: its package, signature and pay entry, as the WeChat SDK reads them. */
    private fun installWeChat() {
        // Reads, by reflection, the signature the WeChat SDK checks WeChat's package against, so
        // that the installed package passes the SDK's own check.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        // Robolectric's package manager then reports com.tencent.mm with that signature, and with
        // metadata that names its pay entry screen.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.pay.PayEntryUI") }
            }
        })
    }

    @Before
    fun lebiMarket() {
        installWeChat()
        // Only market 3 is listed, so initialize selects HIVE_LEBI without showing a selection
        // page.
        IapV2.markets(3)
        assertEquals(listOf(IAPType.HIVE_LEBI), initialize().second)
        // CN loads the cn_ products that the purchases below use.
        assertTrue(shop("CN").first.isSuccess)
    }

    /** The charge page the last call opened, once it was posted. */
    private fun chargePage(): Pair<IAPWebViewDialog, PostingWebView> {
        // Both the dialog and its first post arrive on the main looper after showCharge, so each
        // one is awaited in turn.
        awaitMain { ShadowDialog.getLatestDialog() is IAPWebViewDialog }
        val dialog = ShadowDialog.getLatestDialog() as IAPWebViewDialog
        val page = Shadow.extract<PostingWebView>(dialog.findViewById<WebView>(R.id.webView))
        awaitMain { page.posts.isNotEmpty() }
        return dialog to page
    }

    /** The player taps the page's WeChat Pay link for [amount] Lebi, and WeChat answers [errCode]; returns how many times the page was posted. */
    private fun topUpWithWeChat(dialog: IAPWebViewDialog, page: PostingWebView, amount: Int, errCode: Int): Int {
        val order = IapV2.prepay(vid, amount)
        val webView = dialog.findViewById<WebView>(R.id.webView)
        @Suppress("DEPRECATION")
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView,
            "interwork://wxpay?" + order.entries.joinToString("&") { "${it.key}=${it.value}" }))
        // The client handling the link starts exactly one activity, and it belongs to WeChat's
        // package.
        val toWeChat = startedActivities().single()
        assertEquals("com.tencent.mm", toWeChat.component!!.packageName)
        // Only a reply of 0 marks the order paid on the server; any other code leaves the balance
        // unchanged.
        if (errCode == 0) IapV2.wechatPaid(order.getValue("prepayid"))

        val app = RuntimeEnvironment.getApplication()
        // The reply is WeChat's PayResp plus the token key the SDK expects, and send then starts
        // the app's .wxapi.WXPayEntryActivity with it.
        val answer = Bundle().also {
            PayResp().apply { this.errCode = errCode; prepayId = order["prepayid"] }.toBundle(it)
            it.putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = app.packageName + ".wxapi.WXPayEntryActivity"
            content = "weixin://sendresp?appid=" + order["appid"]
            bundle = answer
        })
        val fromWeChat = startedActivities().single()
        // That class name resolves to an activity alias whose target is the SDK's
        // WXPayEntryActivity.
        val entry = app.packageManager.resolveActivity(fromWeChat, 0)!!.activityInfo
        assertEquals(WXPayEntryActivity::class.java.name, entry.targetActivity)
        // The post count is taken before the reply, so the wait below ends only on the post the
        // reply causes.
        val posts = page.posts.size
        // Creating WXPayEntryActivity with WeChat's Intent hands the reply to the SDK, which posts
        // the charge page once more.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent(fromWeChat)).create()
        awaitMain { page.posts.size > posts }
        // Together with the page's first load, this gives the 2 posts the tests below expect.
        return page.posts.size
    }

    @Test
    fun `getBalanceInfo answers the player's Lebi balance`() {
        // The balance is set directly on the server, keyed by vid.
        IapV2.lebiBalances[vid] = 25
        assertEquals(ResultAPI.SUCCESS to 25, balance().let { it.first.errorCode to it.second })
    }

    @Test
    fun `a purchase within the balance is paid with Lebi and given to the game`() {
        IapV2.lebiBalances[vid] = 25
        val (result, receipt) = purchase("cn_gem_10", "lebi-order")
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("cn_gem_10", receipt.product!!.gamePid)
        assertEquals("lebi-order", receipt.additionalInfo)
        assertEquals(IapV2.granted.values.single(), receipt.iapTransactionId)
        // 25 minus the price of cn_gem_10 leaves 15, which shows the purchase took 10 Lebi;
        // getBalanceInfo reads it back.
        assertEquals(15, balance().second)
    }

    @Test
    fun `a purchase above the balance opens the charge dialog, and cancelling it ends the purchase`() {
        // 5 is less than cn_gem_10's price of 10, so purchase opens LebiStoreChargeDialog in a
        // HiveUiActivity instead of paying.
        IapV2.lebiBalances[vid] = 5
        var answer: ResultAPI? = null
        IAP.purchase("cn_gem_10", null, object : IAP.IAPPurchaseReceiptListener {
            override fun onIAPPurchaseReceipt(result: ResultAPI, receipt: IAP.IAPReceipt) { answer = result }
        })
        val ui = openUi()
        val dialog = ShadowDialog.getLatestDialog() as LebiStoreChargeDialog
        // Cancel makes the screen finish, which close waits on before the purchase's answer is
        // awaited.
        dialog.findViewById<Button>(R.id.cancelButton).performClick()
        close(ui)
        awaitMain { answer != null }
        assertEquals(Code.IAPCancelPayment, answer!!.code)
        // The cancelled purchase took nothing, so the balance is still 5.
        assertEquals(5, balance().second)
    }

    @Test
    fun `showCharge opens the charge page and answers the balance after a WeChat Pay top-up`() {
        IapV2.lebiBalances[vid] = 5
        var charged: Pair<ResultAPI, Int>? = null
        IAP.showCharge(balanceListener { charged = it })
        val ui = openUi()
        val (dialog, page) = chargePage()
        // The first post is the charge page's load, and its JSON body carries the player's vid.
        assertEquals(UrlManager.LebiWeb.charge, page.posts[0].first)
        assertEquals(vid, JSONObject(page.posts[0].second).getString("vid"))

        // 5 plus the 60 paid through WeChat gives the 65 that showCharge answers once the page is
        // closed.
        assertEquals(2, topUpWithWeChat(dialog, page, 60, errCode = 0))
        dialog.findViewById<Button>(R.id.closeButton).performClick()
        close(ui)
        awaitMain { charged != null }
        assertEquals(ResultAPI.SUCCESS to 65, charged!!.first.errorCode to charged!!.second)
    }

    @Test
    fun `a WeChat Pay cancelled in WeChat reaches LebiOnWXPay and tops up nothing`() {
        IapV2.lebiBalances[vid] = 5
        IAP.showCharge(balanceListener { })
        openUi()
        val (dialog, page) = chargePage()
        // The cancel code takes the same WXPayEntryActivity path and still posts to the page, but
        // since wechatPaid was never called, the balance stays at 5.
        assertEquals(2, topUpWithWeChat(dialog, page, 60, errCode = PayResp().apply { errCode = -2 }.errCode))
        assertEquals(5, balance().second)
    }
}
