package com.galvivo

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView runs no page: this one records the POSTs each web view is asked to load, and the last of all,
 * and whether remote debugging was switched on.
 */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    /** This web view's POSTs: the url and the body. */
    val posts = mutableListOf<Pair<String, String>>()

    /**
     * Only records the POST; no page is loaded.
     */
    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        // Each POST is kept both in this view's list and as the last POST of any view.
        posted = (url to String(postData, Charsets.UTF_8)).also { posts.add(it) }
    }

    companion object {
        /** The last POST of any web view. */
        var posted: Pair<String, String>? = null
        /** Whether remote debugging of the web views was last switched on. */
        var debugging = false

        /**
         * WebView.setWebContentsDebuggingEnabled is static, so its shadow must be a static method
         * too.
         */
        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun switchDebugging(enabled: Boolean) {
            debugging = enabled
        }
    }
}
