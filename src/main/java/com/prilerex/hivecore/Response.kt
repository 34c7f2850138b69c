/*
 * Holds the outcome of an HTTP exchange: status code, headers, raw content, the Request that
 * produced it, and a Result that decides isSuccess. logContent shows the content as JSON indented
 * by four spaces when it parses, and as raw UTF-8 text otherwise. The first assignment to
 * logContent logs the whole response through Logger.protocolLog.
 */
package com.prilerex.hivecore

import org.json.JSONObject

/**
 * json 응답을 위한  Response
 *
 * @param httpStatusCode http status code
 * @param header http header
 * @param content http response content
 * @param request http request
 * @param result http connection or socket result
 */
open class Response(var httpStatusCode: Int = 0,
                    var header: MutableMap<String, String> = mutableMapOf(),
                    var content: ByteArray? = null,
                    var request: Request,
                    var result: Result) {

    var prevLatency: Long = 0

    /**
     * content log
     */
    var logContent: String? = null
        get() {
            // An explicitly set non-blank value takes priority over formatting; null content gives
            // null.
            field?.let { if (it.isNotBlank()) return field }
            val bytes = content ?: return null
            try { return JSONObject(String(bytes, Charsets.UTF_8)).toString(4)
            } catch (e: Exception) {
                return String(bytes, Charsets.UTF_8)
            }
        }
        set(value) {
            field = value
            // The flag limits the protocol log to the first assignment; toString reads logContent,
            // which by then returns the value just set.
            if (!isPrintedLogContent) {
                Logger.protocolLog(this.toString())
                isPrintedLogContent = true
            }
        }

    private var isPrintedLogContent = false

    open fun isSuccess() = result.isSuccess()
    open fun isFailure() = !isSuccess()

    /**
     * copy constructor
     */
    constructor(response: Response) : this(
            response.httpStatusCode,
            response.header,
            response.content,
            response.request,
            response.result)

    override fun toString(): String {
        return "\n" +
                "\n  [Response] : " +
                "\nurl = ${request.url}" +
                "\nresult = $result" +
                "\nhttpStatusCode = $httpStatusCode" +
                "\nheader = $header" +
                "\nhuman readable content = " +
                "\n${logContent}" +
                "\n"
    }
}
