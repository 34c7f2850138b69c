package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.webkit.WebView
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv2.IAPV2NotSupportMarket
import com.galvivo.iapv2.google.PlayStore
import com.galvivo.iapv2.lebi.LebiStore
import com.galvivo.iapv4.MarketProduct
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import java.io.Serializable
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the shared IAP state and routes each call to the market chosen by selectedMarket. The
 * market objects are registered in markets during initialize, and every later call looks one up by
 * that key.
 */
object IAPV2Impl : IAPV2BaseMarketAPI() {
    /**
     * Set from the market response in initialize. showMarketSelection posts the language bundle to
     * this address.
     */
    private var marketSelectUrl: String? = null
    /**
     * Set to true in onPause and back to false in onResume.
     */
    private var isPause = false
    /**
     * Lets only one selection page run at a time. It is set just before the page is launched and
     * cleared in that page's onDestroy.
     */
    private var isShowPayment = false
    /**
     * The IAPType value of the active market, where 0 means none is chosen yet. Only this object
     * writes it, including the nested MarketSelectionClient, and onDestroy resets it to 0.
     */
    var selectedMarket = 0
        private set
    private var markets = SparseArray<IAPV2BaseMarketAPI>() // Keyed by IAPType value

    /**
     * Needs auth to be set up first. It asks the server for the market list, picks the selected
     * market, then initializes every listed market and reports once after all of them have
     * answered.
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] initialize")
        // Every result to the caller is posted through this handler, so it arrives on the main
        // thread even when the network callback runs elsewhere.
        val handler = Handler(Looper.getMainLooper())
        // Either auth module being ready is enough.
        val hasAuth = AuthImpl.isInitialize || AuthV4Impl.isSetup

        // Without auth the call fails at once and asynchronously, and no network request is made.
        if (!hasAuth) {
            isInitialized = false
            handler.post {
                listener.onIAPMarketInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] initialize need auth initialize"), null)
            }
            return
        }

        IAPV2Network.market { resultApi, market, marketList, url ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: $resultApi")

            // Both the market response and a non-empty list are required; anything else drops to
            // the failure branch at the bottom.
            if (market.response.isSuccess() && !marketList.isNullOrEmpty()) {
                // With only one market there is nothing to choose, so it is selected without
                // reading the stored property.
                if (marketList.size == 1) {
                    LoggerImpl.i("[HiveIAP] Market list length: 1")
                    selectedMarket = marketList[0].iapType.value
                }
                else {
                    // With several markets, the choice saved earlier by MarketSelectionClient is
                    // reused if the server still lists it.
                    val selectedId = Property.INSTANCE.getValue("iap.selected_market")
                    var id = 0
                    // A blank or non-numeric property leaves id at 0.
                    try {
                        if (!selectedId.isNullOrBlank()) {
                            id = selectedId.toInt()
                        }
                    } catch (ignored: NumberFormatException) {
                        id = 0
                    }

                    // Each non-matching item resets the choice to 0 and a match breaks out. For a
                    // list with values [2, 3] and id 3, item 2 sets 0, then item 3 sets 3 and
                    // stops. If no item matches, the result is 0.
                    for (item in marketList) {
                        if (item.iapType.value == id) {
                            selectedMarket = id
                            LoggerImpl.d("[HiveIAP] match with selected market property.")
                            break
                        }
                        selectedMarket = 0
                    }

                    // A 0 here is resolved later by showMarketSelection, which getShopInfo calls
                    // when no market is chosen.
                    if (selectedMarket == 0) {
                        LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                    }
                }
                LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")
                marketSelectUrl = url
                LoggerImpl.i("[HiveIAP] marketSelectUrl: $marketSelectUrl")

                // Collects the answers of every market and reports once all of them have answered.
                val innerListener = object : IAP.IAPMarketInfoListener {
                    // Counts answers from every market, including unsupported ones, which answer
                    // synchronously from the else branch below.
                    private var responseCount = 0
                    private val readyMarkets = ArrayList<IAP.IAPType>()

                    override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAP.IAPType>?) {
                        responseCount++
                        if (result.isSuccess && iapTypeList != null) {
                            readyMarkets.addAll(iapTypeList)
                        }
                        // The overall result is sent only when the count reaches the number of
                        // listed markets. Each market must therefore answer once for the caller to
                        // be told.
                        if (responseCount < marketList.size) {
                            return
                        }
                        // Initialization succeeds if at least one market is ready, even when the
                        // others failed.
                        isInitialized = readyMarkets.isNotEmpty()
                        // When no market is ready, the result of whichever market answered last is
                        // passed on. For example, with two failing markets the caller gets the
                        // second failure.
                        val finalResult = if (readyMarkets.isNotEmpty()) ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success") else result
                        handler.post { listener.onIAPMarketInfo(finalResult, readyMarkets) }
                    }
                }

                // Each market is put in markets before its initialize call, so it is already
                // registered when its answer arrives.
                for (item in marketList) {
                    LoggerImpl.i("[HiveIAP] Market: $item")

                    when (item.iapType) {
                        IAP.IAPType.GOOGLE_PLAYSTORE -> {
                            // The server's market data is handed to the store object before it is
                            // initialized, so its initialize can use it.
                            PlayStore.market = item
                            markets.put(IAP.IAPType.GOOGLE_PLAYSTORE.value, PlayStore)
                            PlayStore.initialize(innerListener)
                        }
                        IAP.IAPType.HIVE_LEBI -> {
                            LebiStore.market = item
                            markets.put(IAP.IAPType.HIVE_LEBI.value, LebiStore)
                            LebiStore.initialize(innerListener)
                        }
                        else -> {
                            // Any other type, including APPLE_APPSTORE from marketIdToIAPType, is
                            // registered with the not-supported placeholder. It is answered
                            // immediately so the response count still reaches the list size.
                            val notSupportedMarket = ArrayList<IAP.IAPType>()
                            markets.put(item.iapType.value, IAPV2NotSupportMarket)
                            notSupportedMarket.add(item.iapType)

                            innerListener.onIAPMarketInfo(
                                ResultAPI(
                                    ResultAPI.NOT_SUPPORTED,
                                    ResultAPI.Code.IAPNotSupportedMarket,
                                    "[HiveIAP] initialize not supported market"
                                ), notSupportedMarket
                            )
                        }
                    }
                }
            } else {
                // A failed or empty market response leaves the class uninitialized and passes the
                // network failure through; an empty list fails market initialization.
                isInitialized = false
                val failure = if (resultApi.isFailure) resultApi
                else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailMarketInitialize, "[HiveIAP] initialize no market")
                handler.post { listener.onIAPMarketInfo(failure, null) }
            }
        }
    } // end initialize()

    /**
     * Validates the call, uppercases the location code, and forwards it to the selected market. If
     * no market is chosen yet, it first runs the market selection and forwards only after a market
     * has been picked.
     */
    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] shopInfo locationCode: $locationCode")
        val handler = Handler(Looper.getMainLooper())
        // checkParams rejects calls before initialize or login. Its failure is posted on the main
        // thread with no products.
        val resultCheck = checkParams("shopInfo", listener)

        if (resultCheck.isFailure) {
            handler.post { listener.onIAPShopInfo(resultCheck, null, 0) }
            return
        }
        // A blank code is rejected before any market is involved.
        if (locationCode.isBlank()) {
            LoggerImpl.e("[HiveIAP] shopInfo locationCode is empty")
            handler.post {
                listener.onIAPShopInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPEmptyProduct, "[HiveIAP] shopInfo need locationCode"), null, 0)
            }
            return
        }

        // Locale.US keeps uppercasing independent of the device locale; under Turkish rules, for
        // example, "i" would become a dotted capital.
        val uppercaseGlCode = locationCode.uppercase(Locale.US)

        if (selectedMarket == 0) {
            LoggerImpl.v("[HiveIAP] no selected market")
            // The caller's listener is passed through to the market unchanged, so the market
            // answers it directly.
            showMarketSelection(object : IAP.IAPMarketInfoListener {
                override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAP.IAPType>?) {
                    // Both checks are needed: selection can report success, and selectedMarket
                    // must still be non-zero for the lookup.
                    if (result.isSuccess && selectedMarket != 0) {
                        markets[selectedMarket].getShopInfo(uppercaseGlCode, listener)
                    } else {
                        handler.post { listener.onIAPShopInfo(result, null, 0) }
                    }
                }
            })
        } else {
            markets[selectedMarket].getShopInfo(uppercaseGlCode, listener)
        }
    }

    /**
     * Wraps the receipt listener so that additionalInfo is returned inside the receipt once the
     * purchase finishes.
     */
    fun purchase(pid: String, additionalInfo: String?, listener: IAP.IAPPurchaseReceiptListener) {
        purchase(pid, InternalPurchaseListener(additionalInfo, listener))
    }

    /**
     * The steps run in order: the checkParams gate, a non-blank pid, a chosen market, a pid known
     * to that market, and a server-side purchase check. Only then does the market purchase start,
     * and every early failure ends in onPurchaseFinish.
     */
    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.v("[HiveIAP] purchase pid: $pid, additionalInfo: ${listener.additionalInfo}")
        val resultCheck = checkParams("purchase", listener)

        if (resultCheck.isFailure) {
            // onPurchaseFinish posts to the main thread, so even these synchronous failures reach
            // the caller asynchronously.
            onPurchaseFinish(resultCheck, null, listener)
            return
        }
        if (pid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchase pid is empty")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParamEmptyMarketPID, "[HiveIAP] purchase need pid"), null ,listener)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] purchase need initialize, shop or showPayment API"), null ,listener)
            return
        }

        // Check product from game product list.
        val productInfo = markets[selectedMarket].getProductInfo(pid)
        // A pid the selected market cannot resolve fails here; the log text asks for shop info to
        // be loaded first.
        if (productInfo == null) {
            LoggerImpl.e("[HiveIAP] purchase check error: need shop info for pid: $pid")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPEmptyProduct, "[HiveIAP] purchase check error: need shop info for pid: $pid"), null ,listener)
            return
        }

        // The pid, price and currency from the market's product info are sent to the server for
        // checking.
        val purchaseCheckParam = JSONObject()
        try {
            purchaseCheckParam.put("pid", pid)
            purchaseCheckParam.put("price", productInfo.price)
            purchaseCheckParam.put("currency", productInfo.currency)
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchase pid error")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPPurchaseParamJsonException, "[HiveIAP] purchase pid error: $pid"), null ,listener)
            return
        }
        // The server must approve before the market flow starts. A rejection is passed to the
        // caller unchanged, with no product.
        IAPV2Network.purchaseCheck(purchaseCheckParam) { result, _ ->
            if (result.isSuccess) {
                // selectedMarket is read again when the check answers, so the market that handles
                // the purchase is the one selected at that moment.
                markets[selectedMarket].purchase(pid, listener)
            } else {
                onPurchaseFinish(result, null, listener)
            }
        }
    }

    /**
     * Wraps the receipt listener so that restored products come back as receipts.
     */
    fun restoreReceipt(listener: IAP.IAPRestoreReceiptListener) {
        restore(InternalRestoreListener(listener))
    }

    /**
     * Uses the same gates as purchase, without a pid. The selected market then reports through
     * onRestoreFinish.
     */
    override fun restore(listener: InternalRestoreListener) {
        LoggerImpl.v("[HiveIAP] restore")
        val resultCheck = checkParams("restore", listener)

        if (resultCheck.isFailure) {
            onRestoreFinish(resultCheck, null, listener)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] restore need initialize, shop or showPayment API"), null ,listener)
            return
        }
        markets[selectedMarket].restore(listener)
    }

    /**
     * The checks run in this order: initialized, an already chosen market, a usable URL, and no
     * page already open. Only after all of them does it open a WebView page; the answer comes from
     * that page's onDestroy.
     */
    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] showMarketSelection")

        // The URL is captured now, so a later initialize cannot change the page being opened.
        val url = marketSelectUrl
        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] showMarketSelection need initialize"), null)
            return
        }

        // An already chosen market is reported at once without opening a page. A value that
        // marketIdToIAPType cannot map falls through and opens the page.
        if (selectedMarket != 0) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")
            val auto = ArrayList<IAP.IAPType>()
            val autoType = IAPV2Market.marketIdToIAPType(selectedMarket)
            if (autoType != null) {
                auto.add(autoType)
                listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), auto)
                return
            }
        }
        if (url.isNullOrBlank()) {
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPEmptyMarketURL, "Market selection URL is empty or null"), null)
            return
        }

        // A second call while the page is open is refused with IN_PROGRESS instead of opening
        // another page.
        if (isShowPayment) {
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressMarketSelection, "ShowPayment is already in progress"), null)
            return
        }

        isShowPayment = true
        // The game language from configuration and the system language are sent together, with
        // blanks sent as empty strings.
        val filledLanguage = ConfigurationImpl.hiveLanguage
        val systemLanguage = Android.language
        val languageBundle = JSONObject()
        try {
            languageBundle.put(HiveKeys.KEY_game_language, if (filledLanguage.isNullOrBlank()) "" else filledLanguage)
            languageBundle.put(HiveKeys.KEY_language, if (systemLanguage.isNullOrBlank()) "" else systemLanguage)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
        }

        val param = languageBundle.toString()
        val handler = Handler(Looper.getMainLooper())

        // Launch market selection activity.
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)

        // The page runs in a HiveUiActivity started from the most recent activity. Its lifecycle
        // callbacks below build the page and report the result.
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // The WebView is created inside the launched activity, and the client below
                // handles the page's interwork links.
                val webView = WebView(activity)
                webView.webViewClient = MarketSelectionClient(activity)
                activity.setContentView(webView)
                // The language JSON is sent as the POST body, encoded as bytes of its string form.
                webView.postUrl(url, param.toByteArray())
            }

            // The page reports however it closed, whether a market was picked or it was dismissed.
            // The flag is cleared first so a new selection can start.
            override fun onDestroy(activity: Activity) {
                super.onDestroy(activity)
                isShowPayment = false
                // selectedMarket may have just been set by MarketSelectionClient. If the page
                // closed without a choice, the earlier value is used, and 0 maps to a failure.
                val selectedType = IAPV2Market.marketIdToIAPType(selectedMarket)
                handler.post {
                    if (selectedType != null) {
                        val selected = ArrayList<IAP.IAPType>()
                        selected.add(selectedType)
                        listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), selected)
                    } else {
                        listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] showMarketSelection no selected market"), null)
                    }
                }
            }
        })
    }

    /**
     * The selection page reports the player's choice by opening `interwork://iap/selectmarket?market_id=N`: a market
     * the server listed becomes the selected one (kept in the `iap.selected_market` property for the next
     * initialize), and the page closes.
     */
    private class MarketSelectionClient(private val activity: Activity) : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            if (scheme.scheme != "interwork" || scheme.host != "iap") return super.schemeEvent(view, scheme)
            // A missing or non-numeric market_id becomes 0, which is then rejected unless a market
            // is registered under 0.
            val marketId = scheme.parameter["market_id"]?.toIntOrNull() ?: 0
            // The market must have been registered in markets during initialize, so the page
            // cannot select a market the server did not list.
            if (Uri.parse(scheme.url).path != "/selectmarket" || markets[marketId] == null) {
                LoggerImpl.w("[HiveIAP] showMarketSelection ignored: ${scheme.url}")
                return true
            }
            LoggerImpl.i("[HiveIAP] showMarketSelection selected: $marketId")
            // The order matters: select, persist, then finish. Finishing triggers onDestroy, which
            // reports the new selection.
            selectedMarket = marketId
            Property.INSTANCE.setValue("iap.selected_market", marketId.toString())
            // Writing the properties makes the choice survive a restart, and initialize reads it
            // back when several markets are listed.
            Property.INSTANCE.writeProperties()
            activity.finish()
            return true
        }
    }

    /**
     * Unlike purchase and restore, this calls the listener directly on the calling thread,
     * including for failures.
     */
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] getBalanceInfo")
        val resultCheck = checkParams("balance", listener)

        if (resultCheck.isFailure) {
            listener.onIAPBalance(resultCheck, 0)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] getBalanceInfo need initialize, shop or showPayment API"), 0)
            return
        }

        markets[selectedMarket].getBalanceInfo(listener)
    }

    /**
     * Uses the same gates as getBalanceInfo, and failures are likewise returned synchronously with
     * a balance of 0.
     */
    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] showCharge")
        val resultCheck = checkParams("showCharge", listener)

        if (resultCheck.isFailure) {
            listener.onIAPBalance(resultCheck, 0)
            return
        }
        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0)
            return
        }

        markets[selectedMarket].showCharge(listener)
    }

    /**
     * Builds one revenue event for each product and sends it to analytics. With no market
     * selected, the whole batch stops at the first product.
     */
    private fun sendIapAnalyticsLog(vararg products: MarketProduct) {
        for (product in products) {
            val marketPid = product.marketPid

            // With no market selected no product can be logged; a product without a game pid is
            // skipped.
            if (selectedMarket == 0) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
                return
            }
            // The market pid is mapped back to the game pid through the selected market's product
            // info.
            val gamePid = markets[selectedMarket].getProductInfoByMarketPid(marketPid)?.gamePid
            if (gamePid == null) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - Not found game pid for market pid:$marketPid")
                continue
            }

            val revenue = AnalyticsImpl.AnalyticsRevenue()
            // The price is stored in millionths and truncated by toLong; for example, 4.5 becomes
            // 4500000.
            revenue.amountMicros = (product.marketPrice * 1e6).toLong()
            revenue.currency = product.marketCurrency
            revenue.description = product.marketDescription
            try {
                // The default locale decides grouping and the decimal sign, so 1234.5 becomes
                // "1,234.5" in English but "1.234,5" in German.
                val format = NumberFormat.getInstance() // by Locale
                revenue.price = format.format(product.marketPrice)
                // For example, "USD 1,234.5". If formatting throws, price and formattedString stay
                // unset but the event is still sent.
                revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price)
            } catch (e: Exception) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - price format exception: $e")
            }

            // Each event counts a single item.
            revenue.itemCount = 1
            revenue.pid = gamePid
            revenue.title = product.marketTitle

            // refId takes the first key found, in the order orderId, purchaseToken, txid. A
            // receipt that is not JSON leaves refId unset.
            val receipt = product.receipt
            if (receipt != null) {
                try {
                    val receiptObj = JSONObject(receipt)
                    if (receiptObj.has("orderId")) {
                        revenue.refId = receiptObj.optString("orderId")
                    } else if (receiptObj.has("purchaseToken")) {
                        revenue.refId = receiptObj.optString("purchaseToken")
                    } else if (receiptObj.has("txid")) {
                        revenue.refId = receiptObj.optString("txid")
                    }
                } catch (e: Exception) {
                    LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - receipt format exception: $e")
                }
            }

            AnalyticsImpl.sendRevenueEvent(revenue)
        }
    }

    /**
     * A shortcut for results that have no product or transaction id, as used by the early failures
     * in purchase.
     */
    fun onPurchaseFinish(result: ResultAPI, marketProduct: MarketProduct?, listener: InternalPurchaseListener) {
        onPurchaseFinish(result, marketProduct, null, null, listener)
    }

    /**
     * Logs the result and sends analytics only for a success that has a market product. It then
     * posts the result to the caller on the main thread.
     */
    fun onPurchaseFinish(result: ResultAPI, marketProduct: MarketProduct?, iapProduct: IAP.IAPProduct?, iapTransactionId: String?, listener: InternalPurchaseListener) {
        LoggerImpl.vL("[HiveIAP] onPurchaseFinish \nResultAPI: $result \nMarketProduct: $marketProduct \nResponsePurchase: ${iapProduct ?: result}\n")
        LoggerImpl.vR("[HiveIAP] onPurchaseFinish \nResultAPI: $result \nMarketProduct: $marketProduct \nResponsePurchase: $result\n")

        if (result.isSuccess && marketProduct != null) {
            sendIapAnalyticsLog(marketProduct)
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post { listener.onIAPPurchase(result, iapProduct, iapTransactionId) }
    }

    fun onRestoreFinish(result: ResultAPI, marketProductList: ArrayList<MarketProduct>?, listener: InternalRestoreListener
    ) {
        onRestoreFinish(result, marketProductList, null, null, null, listener)
    }

    /**
     * Sends analytics for every restored market product on success, then posts the lists unchanged
     * to the listener on the main thread.
     */
    fun onRestoreFinish(result: ResultAPI, marketProductList: ArrayList<MarketProduct>?,
                        iapProductList: ArrayList<IAP.IAPProduct>?, iapTransactionIdList: ArrayList<String>?,
                        additionalInfoList: ArrayList<String>?, listener: InternalRestoreListener
    ) {
        LoggerImpl.v("[HiveIAP] onRestoreFinish: $result")
        if (result.isSuccess && marketProductList != null) {
            // The list is spread into the vararg, so each product becomes its own revenue event.
            sendIapAnalyticsLog(* marketProductList.toTypedArray<MarketProduct>())
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            listener.onIAPRestore(result, marketProductList, iapProductList, iapTransactionIdList, additionalInfoList)
        }
    }

    /**
     * Forwards resume to each registered market, but only while initialized; isPause is cleared in
     * either case.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        isPause = false
        if (!isInitialized) {
            return
        }
        LoggerImpl.v("[HiveIAP] resume")
        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onResume(activity)
        }
    }

    /**
     * The flag is set before the markets are paused, and super runs last.
     */
    override fun onPause(activity: Activity) {
        isPause = true

        if (isInitialized) {
            LoggerImpl.v("[HiveIAP] pause")
            for (i in 0 until markets.size()) {
                markets.valueAt(i)?.onPause(activity)
            }
        }
        super.onPause(activity)
    }

    /**
     * Forwards destroy to each registered market even when not initialized. It then clears the
     * selection and the initialized state, while the market entries stay in markets.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] destroy")
        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onDestroy(activity)
        }
        selectedMarket = 0
        isInitialized = false
        super.onDestroy(activity)
    }

    /**
     * Results are passed to each registered market only while initialized, so each market must
     * ignore request codes that are not its own.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (isInitialized) {
            LoggerImpl.v("[HiveIAP] onActivityResult")
            for (i in 0 until markets.size()) {
                markets.valueAt(i)?.onActivityResult(activity, requestCode, resultCode, data)
            }
        }
        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Joins the caller's additionalInfo with the product and transaction id into one receipt. A
     * null receipt listener drops the result.
     */
    class InternalPurchaseListener(val additionalInfo: String?, private val iapPurchaseReceiptListener: IAP.IAPPurchaseReceiptListener?) {
        fun onIAPPurchase(result: ResultAPI, product: IAP.IAPProduct?, iapTransactionId: String?) {
            // A receipt is built even for failures, where the product and transaction id may be
            // null.
            val receipt = IAP.IAPReceipt(product, iapTransactionId, additionalInfo)
            if (iapPurchaseReceiptListener != null) {
                iapPurchaseReceiptListener.onIAPPurchaseReceipt(result, receipt)
            }
        }
    }

    /**
     * Turns parallel lists into receipts for the caller. A null receipt listener drops the result.
     */
    class InternalRestoreListener(private val iapRestoreReceiptListener: IAP.IAPRestoreReceiptListener?) {
        fun onIAPRestore(result: ResultAPI, marketProductList: ArrayList<MarketProduct>?,
                         iapProductList: ArrayList<IAP.IAPProduct>?, iapTransactionIdList: ArrayList<String>?, additionalInfoList: ArrayList<String>?
        ) {
            val receiptList = ArrayList<IAP.IAPReceipt>()
            // Receipts are built only when all three lists are present. Indexing follows the
            // product list, so the other two must be at least as long, or an
            // IndexOutOfBoundsException is thrown. Otherwise the caller gets an empty list.
            if (iapProductList != null && iapTransactionIdList != null && additionalInfoList != null) {
                for (i in iapProductList.indices) {
                    receiptList.add(IAP.IAPReceipt(iapProductList[i], iapTransactionIdList[i], additionalInfoList[i]))
                }
            }
            if (iapRestoreReceiptListener != null) {
                iapRestoreReceiptListener.onIAPRestoreReceipt(result, receiptList)
            }
        }
    } // end InternalRestoreListener

    /**
     * Hashes the account's vid, or its uid when vid is null, as UTF-8 with SHA-256 and returns
     * lowercase-or-as-formatted hex. It returns null when both ids are null or the hash is null.
     */
    internal fun getObfuscatedAccountId(account: HiveLifecycle.HiveAccount): String? {
        val id = account.vid ?: account.uid
        return if (id == null) null else Crypto.sha256(id.toByteArray(Charsets.UTF_8))?.let { StringUtil.toHexString(it) }
    }

    /**
     * Returns the first failing check, in this order: listener present, initialized, logged in,
     * then the selected market itself initialized. Success is returned only when all of them pass.
     */
    private fun checkParams(apiName: String, listener: Any?): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: $apiName")
        if (listener == null) {
            LoggerImpl.e("[HiveIAP] " + apiName + " listener is null")
            return ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] " + apiName + " listener is null")
        }

        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] " + apiName + " need initialize")
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] " + apiName + " need initialize")
        }

        val accessToken = HiveLifecycle.account.accessToken
        if (accessToken.isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] " + apiName + " need login")
            return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPNeedLogin, "[HiveIAP] " + apiName + " need login")
        }

        // The market-level check applies only once a market is chosen, so calls with
        // selectedMarket 0 pass here and are handled by each caller.
        if (selectedMarket != 0) {
            val marketApi = markets[selectedMarket]
            if (marketApi?.isInitialized != true) {
                LoggerImpl.e("[HiveIAP] " + apiName + " need market initialize")
                return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] " + apiName + " need initialize")
            }
        }
        return ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
    }

    /**
     * One market entry from the server, parsed from JSON or built from its parts.
     */
    class IAPV2Market {
        var iapType: IAP.IAPType
        var marketPidList: ArrayList<String>
        var marketAppId: String
        var originalJson: String

        constructor(iapType: IAP.IAPType, marketAppId: String, marketPidList: ArrayList<String>, originalJson: String) {
            this.iapType = iapType
            this.marketAppId = marketAppId
            this.marketPidList = marketPidList
            this.originalJson = originalJson
        }

        /**
         * market_id and market_pid_list are required and throw when missing or invalid.
         * market_app_id defaults to "" through optString.
         */
        @Throws(JSONException::class)
        constructor(jsonMarketInfo: String?) {
            if (jsonMarketInfo.isNullOrBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }
            originalJson = jsonMarketInfo
            val jsonObject = JSONObject(jsonMarketInfo)
            val marketIdValue = jsonObject.getInt("market_id")
            // Only ids 1 to 3 map to a type; any other id fails the parse.
            iapType = marketIdToIAPType(marketIdValue) ?: throw JSONException("jsonMarketInfo - market_id is not IAPType")

            marketAppId = jsonObject.optString("market_app_id")
            marketPidList = createMarketPidList(jsonObject.optJSONArray("market_pid_list"))
        }

        @Throws(JSONException::class)
        fun createMarketPidList(marketPidListJson: JSONArray?): ArrayList<String> {
            if (marketPidListJson == null) {
                throw JSONException("Invalid market pid list")
            }
            val marketPidList = ArrayList<String>(marketPidListJson.length())
            for (i in 0 until marketPidListJson.length()) {
                marketPidList.add(marketPidListJson.getString(i))
            }
            return marketPidList
        }

        /**
         * Uses camelCase keys that differ from the input's snake_case keys, and marketId holds the
         * enum rather than the number. JSON errors are ignored, so missing fields are simply left
         * out.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("marketId", iapType)
                json.put("marketAppId", marketAppId)
                json.put("marketPidList", marketPidList)
                json.put("originalJson", originalJson)
            } catch (ignored: JSONException) {
            }
            return json
        }

        override fun toString(): String {
            val sb = StringBuffer()
            sb.append("IAPMarket ")
                .append(toJson().toString())
                .append("\n")
            return sb.toString()
        }

        companion object {
            /**
             * Maps the server's market ids: 1 to APPLE_APPSTORE, 2 to GOOGLE_PLAYSTORE, 3 to
             * HIVE_LEBI, and anything else to null.
             */
            fun marketIdToIAPType(marketId: Int): IAP.IAPType? {
                return when {
                    marketId == 1 -> IAP.IAPType.APPLE_APPSTORE
                    marketId == 2 -> IAP.IAPType.GOOGLE_PLAYSTORE
                    marketId == 3 -> IAP.IAPType.HIVE_LEBI
                    else -> null
                }
            }
        }
    }

    /**
     * A list of purchase transactions kept in the iap.purchase_transaction_info property. Each
     * change is serialized with Android.serialize and written out.
     */
    object TransactionInfo : DataModel() {
        /**
         * Loaded from the property when the object is first used.
         */
        var transactions: ArrayList<Transaction> = load()

        /**
         * An empty list is reloaded from storage on every call, and load replaces the transactions
         * field itself.
         */
        fun get(): ArrayList<Transaction> {
            if (transactions.isEmpty()) {
                load()
            }
            return transactions
        }

        /**
         * Each add is saved immediately, so storage matches memory after every call.
         */
        fun add(transaction: Transaction) {
            if (transactions.isEmpty()) {
                load()
            }
            transactions.add(transaction)
            save()
        }

        /**
         * Builds a probe and matches it with Transaction.equals, which needs the same market id
         * and either the same market pid or the same game pid.
         */
        fun isContains(marketId: Int, marketPid: String?, gamePid: String?): Boolean {
            val transaction = Transaction()
            transaction.marketId = marketId
            transaction.marketPid = marketPid
            transaction.gamePid = gamePid
            if (transactions.isEmpty()) {
                load()
            }
            return transactions.contains(transaction)
        }

        fun remove(transaction: Transaction?) {
            if (transactions.isEmpty()) {
                load()
            }
            // Removes only the first match by equals, and saves only when something was removed.
            if (transactions.remove(transaction)) {
                save()
            }
        }

        fun remove(marketId: Int, marketPid: String?, gamePid: String?) {
            val transaction = Transaction()
            transaction.marketId = marketId
            transaction.marketPid = marketPid
            transaction.gamePid = gamePid
            if (transactions.isEmpty()) {
                load()
            }
            if (transactions.remove(transaction)) {
                save()
            }
        }

        /**
         * A null or blank serialization is not written, so the property keeps its previous value.
         * The data is returned either way.
         */
        private fun save(): String? {
            val data = Android.serialize(transactions)
            if (!data.isNullOrBlank()) {
                Property.INSTANCE.setValue("iap.purchase_transaction_info", data)
                Property.INSTANCE.writeProperties()
            }
            return data
        }

        @Suppress("UNCHECKED_CAST")
        private fun load(): ArrayList<Transaction> {
            val data = Property.INSTANCE.getValue("iap.purchase_transaction_info")
            if (data == null || data.isBlank()) {
                transactions = ArrayList()
            } else {
                try {
                    transactions = Android.deserialize(data) as ArrayList<Transaction>
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                    transactions = ArrayList()
                }
            }
            return transactions
        }

        /**
         * Serializable so the list can pass through Android.serialize and Android.deserialize.
         */
        class Transaction : DataModel(), Serializable {
            var marketId = 0
            var marketPid: String? = null
            var gamePid: String? = null
            var additionalInfo: String? = null
            var receipt: String? = null
            var serverId: String? = null
            var signature: String? = null

            override fun equals(other: Any?): Boolean {
                if (other is Transaction) {
                    // For example, {2, "a", "x"} equals {2, "b", "x"} through the game pid. Two
                    // null market pids also count as equal.
                    return marketId == other.marketId && ((marketPid == other.marketPid) || (gamePid == other.gamePid))
                }
                return false
            }

            companion object {
                /**
                 * Saved lists deserialize only while this value stays the same; after a change,
                 * load falls back to an empty list.
                 */
                private const val serialVersionUID = 324897349L
            }
        } // end Transaction
    }
}
