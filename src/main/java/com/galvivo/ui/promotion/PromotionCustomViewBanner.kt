package com.galvivo.ui.promotion

import android.app.Activity

/** A page in a centred frame that draws its own buttons (promotion://close, promotion://force). */
class PromotionCustomViewBanner(activity: Activity, info: WebViewInfo, forced: String) : PromotionView(activity, info, forced) {
    override val hasNativeButtons: Boolean = false

    /**
     * A 1080 × 1920 window gives a centred frame of 972 × 1344.
     */
    override fun frameLayoutParams(): LayoutParams = centredFrame(0.9f, 0.7f)
}
