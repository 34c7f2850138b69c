package com.galvivo.ui.repayment.model

/**
 * One refunded purchase the player must buy again, as the server's refund information lists it.
 *
 * @property refundId the server's id of the refund, sent back when the repayment is verified
 * @property marketId the IAP V4 market (IAPV4Type value) the purchase was made in
 * @property refundTime when the refund happened, as shown
 * @property displayPrice the refunded price with its currency, as shown
 * @property marketName the market's name, shown for markets other than the one in use
 */
class RepaymentItem(
    val refundId: String,
    val marketId: Int,
    val marketPid: String,
    val title: String,
    val refundTime: String,
    val refundTimeMillis: Long,
    val displayPrice: String,
    val marketName: String,
    var state: RepaymentState
) {
    /**
     * Prints only ids and state, which is what the repayment log lines show for an item.
     */
    override fun toString(): String = "RepaymentItem { refundId: $refundId, marketId: $marketId, marketPid: $marketPid, state: $state }"
}
