package com.galvivo.ui.promotion

import android.app.Activity

/** A banner page in a centred frame, with the native close and "don't show today" buttons. */
class PromotionViewBanner(activity: Activity, info: WebViewInfo, forced: String) : PromotionView(activity, info, forced) {
    /**
     * Shares its first size (0.9f) with the image banner; the second is 0.7f, not 0.5f.
     */
    override fun frameLayoutParams(): LayoutParams = centredFrame(0.9f, 0.7f)
}
