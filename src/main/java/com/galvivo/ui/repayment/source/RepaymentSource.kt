package com.galvivo.ui.repayment.source

import android.content.Context
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.R
import com.galvivo.ui.repayment.model.RepaymentItem
import com.galvivo.ui.repayment.model.RepaymentState
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import org.json.JSONObject

/**
 * What the repayment screen shows: the refunded purchases of the server's refund information ([refundInfo]:
 * `refund_list` with refund_id, market_id, market_pid, title, price, currency, refund_time (ms) and state, and the
 * player's `cs_code`), the counts and the guide text.
 *
 * [sortedList] holds the purchases of the market in use ([selectedMarketId]), oldest refund first, which can be repaid
 * here, then one row for each other market, whose purchases can be repaid only in that market. A tap on a row asks
 * [repay] to repay its purchase; when it answers, the row takes the new state and [onChanged] runs (main thread).
 */
class RepaymentSource(
    private val context: Context,
    refundInfo: JSONObject,
    val selectedMarketId: Int,
    val inquiryUrl: String,
    private val repay: (item: RepaymentItem, done: (RepaymentState) -> Unit) -> Unit
) {
    /** Every refunded purchase of the player, in every market. */
    private val items: List<RepaymentItem>

    val sortedList: List<RepaymentItem>

    /** The player's code for customer support. */
    val csCode: String = refundInfo.optString("cs_code")

    /** Runs after a row's state changed (the screen refreshes). */
    var onChanged: (() -> Unit)? = null

    /** The row being repaid; taps on rows wait until it is done. */
    private var repaying: RepaymentItem? = null

    init {
        val list = ArrayList<RepaymentItem>()
        val array = refundInfo.optJSONArray("refund_list")
        // A missing refund_list gives an empty list, and entries that are not objects are skipped.
        // With nothing listed, isFullComplete is true (0 == 0).
        for (i in 0 until (array?.length() ?: 0)) {
            val json = array!!.optJSONObject(i) ?: continue
            // A missing market_id reads as 0.
            val marketId = json.optInt("market_id")
            // A missing refund_time reads as 0 and is shown as the epoch date.
            val refundTime = json.optLong("refund_time")
            list.add(RepaymentItem(
                json.optString("refund_id"),
                marketId,
                json.optString("market_pid"),
                json.optString("title"),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(refundTime)),
                refundTime,
                displayPrice(json.optDouble("price", 0.0), json.optString("currency")),
                marketName(marketId),
                RepaymentState.fromServer(json.optString("state"))
            ))
        }
        items = list
        // Sorting happens before the split, so both halves stay oldest first and each other
        // market's first() is its oldest refund. Example: selected 1; m1@5, m2@3, m1@1, m2@2 gives
        // [m1@1, m1@5, m2@2].
        val (selected, others) = list.sortedBy { it.refundTimeMillis }.partition { it.marketId == selectedMarketId }
        sortedList = selected + others.groupBy { it.marketId }.toSortedMap().values.map { it.first() }
    }

    val fullCount: Int get() = items.size

    val completeCount: Int get() = items.count { it.state == RepaymentState.Complete }

    val isFullComplete: Boolean get() = completeCount == fullCount

    /** The purchases of market [marketId] not repaid yet. */
    fun getRemainCount(marketId: Int): Int = items.count { it.marketId == marketId && it.state != RepaymentState.Complete }

    fun getGuideTitle(): CharSequence = context.getString(R.string.hive_repayment_guide_title)

    /**
     * Impossible rows count here as still to repay.
     */
    fun getGuideContent(): CharSequence = context.getString(R.string.hive_repayment_guide_content, fullCount - completeCount)

    /** The row at [position] was tapped: its purchase is repaid if it is one of the market in use still to repay. */
    fun updateDataSource(position: Int) {
        val item = sortedList.getOrNull(position) ?: return
        // Rows of other markets, and rows already complete or impossible, ignore taps.
        if (item.marketId != selectedMarketId || item.state != RepaymentState.Require) return
        // Only one repayment runs at a time. A second tap is dropped, not queued.
        if (repaying != null) {
            LoggerImpl.w("[Repayment] ${repaying?.marketPid} is being repaid; ${item.marketPid} waits")
            return
        }
        repaying = item
        LoggerImpl.i("[Repayment] repay $item")
        // repay must call done exactly once. If it never does, repaying stays set and every later
        // tap is dropped.
        repay(item) { state ->
            item.state = state
            repaying = null
            onChanged?.invoke()
        }
    }

    /**
     * Formats in the device locale. An invalid or empty currency code falls back to plain text,
     * e.g. 4.99 and "" give "4.99".
     */
    private fun displayPrice(price: Double, currency: String): String = try {
        NumberFormat.getCurrencyInstance().apply { this.currency = Currency.getInstance(currency) }.format(price)
    } catch (e: IllegalArgumentException) {
        "$price $currency".trim()
    }

    /** The name of a market as shown to the player. */
    private fun marketName(marketId: Int): String = when (IAPV4Type.fromValue(marketId)) {
        IAPV4Type.GOOGLE_PLAYSTORE -> "Google Play"
        IAPV4Type.ONESTORE, IAPV4Type.ONESTORE_API4 -> "ONE store"
        IAPV4Type.AMAZON_APPSTORE -> "Amazon Appstore"
        IAPV4Type.SAMSUNG_GALAXYSTORE -> "Galaxy Store"
        IAPV4Type.HUAWEI_APPGALLERY -> "AppGallery"
        IAPV4Type.VIVO_APPSTORE -> "vivo"
        IAPV4Type.XIAOMI_APPSTORE -> "Xiaomi"
        // An id IAPV4Type does not know, e.g. 7, is shown as "Market 7".
        null -> "Market $marketId"
    }
}
