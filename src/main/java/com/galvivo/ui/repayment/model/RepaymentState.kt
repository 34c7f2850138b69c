package com.galvivo.ui.repayment.model

/** Where a refunded purchase stands: still to repay, repaid, or one that can no longer be bought to repay it. */
enum class RepaymentState {
    /**
     * Also the result for any name fromServer does not know, so an unexpected value keeps the item
     * repayable.
     */
    Require,
    Complete,
    Impossible;

    companion object {
        /** The state the server names ("require", "complete", "impossible"); an unknown name is still to repay. */
        fun fromServer(name: String?): RepaymentState = when (name?.lowercase()) {
            "complete" -> Complete
            "impossible" -> Impossible
            else -> Require
        }
    }
}
