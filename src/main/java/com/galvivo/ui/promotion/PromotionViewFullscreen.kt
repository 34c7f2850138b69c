package com.galvivo.ui.promotion

import android.app.Activity

/** A classic page over the whole window, with the native close and "don't show today" buttons. */
class PromotionViewFullscreen : PromotionView {
    constructor(activity: Activity, info: WebViewInfo, forced: String) : super(activity, info, forced)

    /** A page opened by [url] alone (no list entry, so no "don't show today"); [isForced] marks it asked for. */
    constructor(activity: Activity, url: String, isForced: Boolean) : super(activity, null, if (isForced) "on" else "off") {
        // Assigned in the body, after the base constructor has run with a null info.
        this.url = url
    }

    override fun frameLayoutParams(): LayoutParams = fullFrame()
}
