// Stand-in for HMS In-App Purchases (com.huawei.hms.iap: Iap, IapClient, IapApiException), which needs HMS Core
// and AppGallery and cannot be had here. The "store" (StandInHuaweiIap) is in memory: products from what was asked
// for and the catalogue file products.json next to this file, and the player's purchases. A purchase opens the
// store's payment screen (StandInIapActivity) for result; the screen leaves unpaid (ORDER_STATE_CANCEL) unless a
// test's own call (StandInHuaweiIap.payNext) sets the next one to pay. Consumables stay owned until consumed.
// Purchase data is signed with a digest standing in for the app's IAP key. Task listeners run on the main thread.
package com.huawei.hms.iap

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.support.api.client.Status
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** A failed IAP call: its status, with the screen that resolves it where there is one. */
class IapApiException(val status: Status) : Exception(status.statusMessage) {
    val statusCode: Int get() = status.statusCode
}

interface IapClient {
    object PriceType {
        const val IN_APP_CONSUMABLE = 0
        const val IN_APP_NONCONSUMABLE = 1
        const val IN_APP_SUBSCRIPTION = 2
    }

    fun isEnvReady(): Task<IsEnvReadyResult>
    fun obtainProductInfo(req: ProductInfoReq): Task<ProductInfoResult>
    fun createPurchaseIntent(req: PurchaseIntentReq): Task<PurchaseIntentResult>
    fun obtainOwnedPurchases(req: OwnedPurchasesReq): Task<OwnedPurchasesResult>
    fun consumeOwnedPurchase(req: ConsumeOwnedPurchaseReq): Task<ConsumeOwnedPurchaseResult>
    fun parsePurchaseResultInfoFromIntent(data: Intent?): PurchaseResultInfo
}

object Iap {
    @JvmStatic
    fun getIapClient(activity: Activity): IapClient = StandInIapClient(activity)
}

/** The stand-in store's state, which a test may set. */
object StandInHuaweiIap {
    /** Owned purchases per obtainOwnedPurchases page. */
    internal const val PAGE_SIZE = 10

    private var payNext = false

    /** A HUAWEI ID is signed in on the device; without one, the store asks the player to sign in first. */
    @Volatile
    var signedIn = true

    /** The player's purchases not consumed yet (purchase data JSON), oldest first. */
    internal val owned = mutableListOf<String>()

    /** The next payment screen pays instead of being left. */
    @Synchronized
    fun payNext() {
        payNext = true
    }

    /** Signed in, nothing owned, the next payment screen is left unpaid. */
    @Synchronized
    fun reset() {
        payNext = false
        signedIn = true
        owned.clear()
    }

    /** The product ids the player owns now. */
    @Synchronized
    fun ownedProductIds(): List<String> = owned.map { JSONObject(it).getString("productId") }

    /** The store's signature over purchase data: a digest stands in for the app's IAP key. */
    fun sign(data: String): String =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /** The catalogue: product id → {priceType, micros, currency, name, desc, subPeriod}. */
    internal val catalogue: JSONObject by lazy {
        JSONObject(File(System.getProperty("standin.hms.products") ?: "stubs/com/huawei/hms/iap/products.json").readText())
    }

    internal fun product(productId: String?, priceType: Int): ProductInfo? =
        catalogue.optJSONObject(productId ?: "")?.takeIf { it.getInt("priceType") == priceType }?.let { entry ->
            ProductInfo().apply {
                this.productId = productId!!
                this.priceType = priceType
                microsPrice = entry.getLong("micros")
                originalMicroPrice = microsPrice
                currency = entry.getString("currency")
                // Always Locale.US with the currency code rather than a price formatted for the
                // device's locale; for example, 1990000 micros in USD gives "USD 1.99".
                price = String.format(Locale.US, "%s %.2f", currency, microsPrice / 1_000_000.0)
                originalLocalPrice = price
                productName = entry.getString("name")
                productDesc = entry.getString("desc")
                subPeriod = entry.optString("subPeriod").ifEmpty { null }
            }
        }

    /** The payment screen's answer to a purchase: return code, message, purchase data and signature. */
    @Synchronized
    internal fun pay(packageName: String, productId: String, priceType: Int, developerPayload: String?): PurchaseResultInfo {
        val product = product(productId, priceType)
            ?: return PurchaseResultInfo(OrderStatusCode.ORDER_STATE_FAILED, "product not found: $productId", "", "")
        if (productId in ownedProductIds()) return PurchaseResultInfo(OrderStatusCode.ORDER_PRODUCT_OWNED, "product already owned", "", "")
        if (!payNext) return PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, "user cancelled", "", "")
        payNext = false
        val data = JSONObject()
            .put("orderId", UUID.randomUUID().toString().replace("-", ""))
            .put("packageName", packageName)
            .put("productId", productId)
            .put("productName", product.productName)
            .put("kind", priceType)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("consumptionState", 0)
            .put("developerPayload", developerPayload ?: "")
            .put("purchaseToken", "00000${UUID.randomUUID()}")
            .put("currency", product.currency)
            .put("price", product.microsPrice / 10_000)
            .toString()
        owned.add(data)
        // The signature is a Base64 SHA-256 digest of the data, not the RSA signature HMS makes
        // with the app's key, so a check with the app's public key fails.
        return PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, "success", data, sign(data))
    }
}

private class StandInIapClient(private val activity: Activity) : IapClient {
    private val store = StandInHuaweiIap

    private fun notSignedIn(resolvable: Boolean) = IapApiException(Status(OrderStatusCode.ORDER_HWID_NOT_LOGIN, "HUAWEI ID not signed in",
        if (resolvable) Intent(activity, StandInIapActivity::class.java).putExtra(StandInIapActivity.EXTRA_MODE, StandInIapActivity.MODE_SIGN_IN) else null))

    override fun isEnvReady(): Task<IsEnvReadyResult> =
        if (store.signedIn) Task.succeeded(IsEnvReadyResult(0, Status(0, "success"))) else Task.failed(notSignedIn(true))

    override fun obtainProductInfo(req: ProductInfoReq): Task<ProductInfoResult> {
        if (!store.signedIn) return Task.failed(notSignedIn(false))
        return Task.succeeded(ProductInfoResult(0, req.productIds.mapNotNull { store.product(it, req.priceType) }))
    }

    override fun createPurchaseIntent(req: PurchaseIntentReq): Task<PurchaseIntentResult> {
        if (!store.signedIn) return Task.failed(notSignedIn(false))
        if (store.product(req.productId, req.priceType) == null) {
            return Task.failed(IapApiException(Status(OrderStatusCode.ORDER_STATE_PARAM_ERROR, "no product ${req.productId} of price type ${req.priceType}")))
        }
        val payment = Intent(activity, StandInIapActivity::class.java)
            .putExtra(StandInIapActivity.EXTRA_MODE, StandInIapActivity.MODE_PURCHASE)
            .putExtra(StandInIapActivity.EXTRA_PRODUCT_ID, req.productId)
            .putExtra(StandInIapActivity.EXTRA_PRICE_TYPE, req.priceType)
            .putExtra(StandInIapActivity.EXTRA_DEVELOPER_PAYLOAD, req.developerPayload)
        return Task.succeeded(PurchaseIntentResult(0, "success", Status(0, "success", payment)))
    }

    override fun obtainOwnedPurchases(req: OwnedPurchasesReq): Task<OwnedPurchasesResult> {
        if (!store.signedIn) return Task.failed(notSignedIn(false))
        val result = synchronized(store) {
            val all = store.owned.filter { JSONObject(it).getInt("kind") == req.priceType }
            val from = req.continuationToken?.toIntOrNull()?.coerceIn(0, all.size) ?: 0
            val page = all.subList(from, (from + StandInHuaweiIap.PAGE_SIZE).coerceAtMost(all.size))
            val next = from + page.size
            OwnedPurchasesResult(0, page.map { JSONObject(it).getString("productId") }, page.toList(), page.map { store.sign(it) },
                if (next < all.size) next.toString() else null)
        }
        return Task.succeeded(result)
    }

    override fun consumeOwnedPurchase(req: ConsumeOwnedPurchaseReq): Task<ConsumeOwnedPurchaseResult> {
        val consumed = synchronized(store) {
            store.owned.firstOrNull {
                val data = JSONObject(it)
                data.getString("purchaseToken") == req.purchaseToken && data.getInt("kind") == IapClient.PriceType.IN_APP_CONSUMABLE
            }?.also { store.owned.remove(it) }
        } ?: return Task.failed(IapApiException(Status(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "no consumable with this purchase token")))
        return Task.succeeded(ConsumeOwnedPurchaseResult(0, "success", consumed, Status(0, "success")))
    }

    override fun parsePurchaseResultInfoFromIntent(data: Intent?): PurchaseResultInfo = PurchaseResultInfo(
        data?.getIntExtra(StandInIapActivity.EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_FAILED) ?: OrderStatusCode.ORDER_STATE_FAILED,
        data?.getStringExtra(StandInIapActivity.EXTRA_ERR_MSG) ?: "no result data",
        data?.getStringExtra(StandInIapActivity.EXTRA_PURCHASE_DATA) ?: "",
        data?.getStringExtra(StandInIapActivity.EXTRA_SIGNATURE) ?: ""
    )
}

/**
 * The store's screens a Status resolves to: payment (pays or is left, as StandInHuaweiIap is set) and HUAWEI ID
 * sign-in (signs in). Each answers its caller through setResult and finishes.
 */
class StandInIapActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val answer = when (intent.getStringExtra(EXTRA_MODE)) {
            MODE_SIGN_IN -> {
                StandInHuaweiIap.signedIn = true
                PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, "signed in", "", "")
            }
            else -> StandInHuaweiIap.pay(packageName, intent.getStringExtra(EXTRA_PRODUCT_ID) ?: "",
                intent.getIntExtra(EXTRA_PRICE_TYPE, -1), intent.getStringExtra(EXTRA_DEVELOPER_PAYLOAD))
        }
        setResult(if (answer.returnCode == OrderStatusCode.ORDER_STATE_SUCCESS) RESULT_OK else RESULT_CANCELED, Intent()
            .putExtra(EXTRA_RETURN_CODE, answer.returnCode)
            .putExtra(EXTRA_ERR_MSG, answer.errMsg)
            .putExtra(EXTRA_PURCHASE_DATA, answer.inAppPurchaseData)
            .putExtra(EXTRA_SIGNATURE, answer.inAppDataSignature))
        finish()
    }

    companion object {
        const val EXTRA_MODE = "hms.iap.mode"
        const val MODE_PURCHASE = "purchase"
        const val MODE_SIGN_IN = "sign_in"
        const val EXTRA_PRODUCT_ID = "hms.iap.productId"
        const val EXTRA_PRICE_TYPE = "hms.iap.priceType"
        const val EXTRA_DEVELOPER_PAYLOAD = "hms.iap.developerPayload"
        const val EXTRA_RETURN_CODE = "returnCode"
        const val EXTRA_ERR_MSG = "errMsg"
        const val EXTRA_PURCHASE_DATA = "inAppPurchaseData"
        const val EXTRA_SIGNATURE = "inAppDataSignature"
    }
}
