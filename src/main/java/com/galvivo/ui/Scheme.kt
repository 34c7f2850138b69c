package com.galvivo.ui

import android.net.Uri

/** A URL a web page asked to open, split into its scheme, host and query parameters. */
class Scheme(url: String) {
    @get:JvmName("url")
    val url: String = url

    val scheme: String?
    val host: String?
    val parameter: Map<String, String>

    init {
        val uri = Uri.parse(url)
        scheme = uri.scheme
        host = uri.host
        // Opaque URIs such as mailto: cannot list query parameters, so they get an empty map.
        parameter = if (uri.isHierarchical) {
            // A key that repeats keeps its first value. A key with no value maps to an empty
            // string.
            uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
        } else {
            emptyMap()
        }
    }

    fun getUrl(): String = url

    override fun toString(): String = "Scheme(scheme=$scheme, host=$host, url=$url, parameter=$parameter)"
}
