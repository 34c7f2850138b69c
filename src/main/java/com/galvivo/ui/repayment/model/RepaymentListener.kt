package com.galvivo.ui.repayment.model

/** What the repayment screen (RepaymentUi) tells the one who showed it. */
interface RepaymentListener {
    /** The player asks customer support: [url] is the inquiry page. */
    fun onInquiry(url: String)

    /** Every refunded purchase is repaid and the player starts the game; the screen closes. */
    fun onStartGame()

    /** The screen went away without the player starting the game. */
    fun onDestroy()
}
