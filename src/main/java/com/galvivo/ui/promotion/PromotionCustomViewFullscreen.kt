package com.galvivo.ui.promotion

import android.app.Activity

/** A page over the whole window that draws its own buttons (promotion://close, promotion://force). */
class PromotionCustomViewFullscreen(activity: Activity, info: WebViewInfo, forced: String) : PromotionView(activity, info, forced) {
    override val hasNativeButtons: Boolean = false

    override fun frameLayoutParams(): LayoutParams = fullFrame()
}
