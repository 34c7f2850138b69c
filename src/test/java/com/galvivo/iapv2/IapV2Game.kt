package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import com.android.billingclient.api.StandInBilling
import com.galvivo.AuthV4
import com.galvivo.HiveTest
import com.galvivo.IAP
import com.galvivo.IAP.IAPType
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.example.GameActivity
import com.galvivo.ui.HiveUiActivity
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The game's side of IAP V2: a game Activity, AuthV4 set up and a guest signed in, and the calls on IAP waiting for
 * their one answer. Its tests record what a page was posted with [com.galvivo.PostingWebView].
 */
abstract class IapV2Game : HiveTest() {
    lateinit var game: ActivityController<GameActivity>
    lateinit var player: AuthV4.PlayerInfo

    @Before
    fun startGame() {
        // Reset for each test so that no payNext or owned SKU carries over.
        StandInBilling.reset()
        // Clears the kept market choice, or a choice from an earlier test would already be
        // selected at initialize.
        Property.INSTANCE.setValue("iap.selected_market", "")
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        authSetup()
        player = signInGuest()
    }

    /** Runs [call] and waits on the main looper for the one answer it gives. */
    fun <T : Any> answer(call: ((T) -> Unit) -> Unit): T {
        // The answer may come during the call or later on the main looper, and either way value is
        // set once.
        var value: T? = null
        call { value = it }
        awaitMain { value != null }
        return value!!
    }

    fun initialize() = answer<Pair<ResultAPI, ArrayList<IAPType>?>> { done ->
        IAP.initialize(object : IAP.IAPMarketInfoListener {
            override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>?) = done(result to iapTypeList)
        })
    }

    fun shop(location: String) = answer<Triple<ResultAPI, IAP.IAPShop?, Int>> { done ->
        IAP.getShopInfo(location, object : IAP.IAPShopInfoListener {
            override fun onIAPShopInfo(result: ResultAPI, iapShop: IAP.IAPShop?, balance: Int) = done(Triple(result, iapShop, balance))
        })
    }

    fun purchase(pid: String, info: String? = null) = answer<Pair<ResultAPI, IAP.IAPReceipt>> { done ->
        IAP.purchase(pid, info, object : IAP.IAPPurchaseReceiptListener {
            override fun onIAPPurchaseReceipt(result: ResultAPI, receipt: IAP.IAPReceipt) = done(result to receipt)
        })
    }

    fun balanceListener(done: (Pair<ResultAPI, Int>) -> Unit) = object : IAP.IAPBalanceInfoListener {
        override fun onIAPBalance(result: ResultAPI, balance: Int) = done(result to balance)
    }

    fun balance() = answer<Pair<ResultAPI, Int>> { done -> IAP.getBalanceInfo(balanceListener(done)) }

    /** The activities the SDK started since the last call, in order. */
    fun startedActivities(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains Robolectric's started-activity queue, so each call sees only what started since
        // the one before.
        return generateSequence { app.nextStartedActivity }.toList()
    }

    /** Starts the HiveUiActivity the SDK asked for, as Android would. */
    fun openUi(): ActivityController<HiveUiActivity> {
        var intent: Intent? = null
        // Keeps the latest HiveUiActivity intent, and other intents started meanwhile are drained
        // with it.
        awaitMain { startedActivities().lastOrNull { it.component?.className == HiveUiActivity::class.java.name }?.also { intent = it } != null }
        // The game pauses as the screen opens, as Android would.
        game.pause()
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup()
    }

    fun <A : Activity> close(controller: ActivityController<A>) {
        // The screen finishes itself, for example after the page's choice or close, so the test
        // waits for that first.
        awaitMain { controller.get().isFinishing }
        // As Android does: the game comes back before the closed screen stops.
        controller.pause()
        game.resume()
        controller.stop().destroy()
    }
}
