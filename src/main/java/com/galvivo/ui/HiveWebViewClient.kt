package com.galvivo.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The web view client of the SDK's web screens: every URL a page asks to open goes to [schemeEvent], which a screen
 * overrides for its own schemes. The page callbacks (onPageStarted, onPageFinished, onReceivedError) are left to
 * WebViewClient so that subclasses may override them with either nullability.
 */
open class HiveWebViewClient : WebViewClient() {

    /**
     * Decides what happens with a URL; true means handled here. By default web pages load in the view, and any other
     * scheme (market, mail, tel…) is offered to the app that handles it.
     */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        // A URL with no scheme, or with a web or local scheme, is left for the WebView to load.
        when (scheme.scheme?.lowercase()) {
            null, "http", "https", "about", "data", "javascript", "file" -> return false
        }
        try {
            // NEW_TASK lets the start succeed even when the view's context is not an activity.
            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            LoggerImpl.w("[HiveWebViewClient] no application for ${scheme.url}")
        }
        // A link that no app can open still counts as handled, so the view never tries to load it
        // itself.
        return true
    }

    /**
     * Both overloads go through schemeEvent, so old and new API levels treat links alike.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = schemeEvent(view, Scheme(url))

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        schemeEvent(view, Scheme(request.url.toString()))
}
