package com.prilerex.hivecore

import java.net.URLEncoder
import org.json.JSONObject

/**
 * json 요청을 위한 Request
 *
 * @param url                   url to request
 * @param method                method type see [MethodType]
 * @param header                http header
 * @param contentType           http header content type see [ContentType] enum type
 * @param body                  http body to request as [ByteArray] type
 * @param readTimeoutSeconds    read timeout
 * @param connectTimeoutSeconds connect timeout
 */
class Request (
        var url: String,
        var method: MethodType = MethodType.POST,
        var header: MutableMap<String, String> = mutableMapOf(),
        var contentType: ContentType = ContentType.TEXT_HTML,
        var body: ByteArray = ByteArray(0),
        var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds,
        var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds) {

    /**
     * value is the HTTP method string, matching the constant name.
     */
    enum class MethodType constructor(val value: String) {
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT")
    }

    /**
     * value holds the media type string for each constant.
     */
    enum class ContentType constructor(val value: String){
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        OCTET_STREAM("application/octet-stream"),
        ALL("*/*"),
        NONE("none"),
    }

    /**
     * human readable string
     */
    var logBody: String? = null
        get() {
            // An explicitly assigned non-blank value wins. Otherwise the body is pretty-printed as
            // JSON with an indent of 4, or shown as raw UTF-8 text if it is not a JSON object.
            field?.let { if (it.isNotBlank()) return field }
            try { return JSONObject(String(body, Charsets.UTF_8)).toString(4)
            } catch (e: Exception) {
                return String(body, Charsets.UTF_8)
            }
        }

    /**
     * This flag decides the separator: only the first addUrlParam call appends "?", and every
     * later call appends "&".
     */
    private var isUrlParamFirst = true

    /**
     * additional constructor with url , body parameter
     */
    constructor(url: String, body: ByteArray): this(
            url, MethodType.POST, mutableMapOf(), ContentType.TEXT_HTML, body)

    /**
     * additional constructor with url , method parameter
     */
    constructor(url: String, method: Request.MethodType)
            : this(url, method, mutableMapOf(), ContentType.TEXT_HTML, byteArrayOf())

    /**
     * additional constructor
     */
    constructor(): this("", MethodType.POST)

    /**
     * add url parameter
     * @param key key
     * @param value value
     */
    fun addUrlParam(key:String, value:String) {
        // Form-style encoding: a space becomes "+", and reserved characters become %XX sequences.
        val k = URLEncoder.encode(key, "UTF-8")
        val v = URLEncoder.encode(value, "UTF-8")
        if (isUrlParamFirst) {
            isUrlParamFirst = false
            // For example, url "a" with params x=1 and then y=2 becomes "a?x=1&y=2".
            this.url = this.url + "?" + k + "=" + v
        } else {
            this.url = this.url + "&" + k + "=" + v
        }
    }


    /**
     * This uses logBody, so a JSON body is printed in its indented form.
     */
    override fun toString(): String {
        return "\n" +
                "\n  [Request] : " +
                "\nurl = $url" +
                "\nmethod = $method" +
                "\nreadTimeoutSeconds = $readTimeoutSeconds" +
                "\nconnectTimeoutSeconds = $connectTimeoutSeconds" +
                "\nheader = $header" +
                "\ncontentType = $contentType" +
                "\nhuman readable body = " +
                "\n${logBody}" +
                "\n"
    }
}
