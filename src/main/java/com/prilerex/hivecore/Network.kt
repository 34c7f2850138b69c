/*
 * Performs one blocking HTTP exchange with HttpURLConnection and turns every outcome into a
 * Response. The request is logged, the connection is set from its method, timeouts, headers and
 * body, and the status, headers and body are read back. Timeouts and other exceptions become a
 * Response with status 0 and no content. Every Response gets the elapsed milliseconds.
 */
package com.prilerex.hivecore

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/** Sends a [Request] over HTTP and answers its [Response]; a failure is in the response's [Result], never thrown. */
object Network {
    fun execute(request: Request): Response {
        Logger.protocolLog(request.toString())
        val started = System.currentTimeMillis()
        val response = try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            connection.requestMethod = request.method.value
            // Timeouts are held in seconds, so 10 becomes 10000 ms.
            connection.connectTimeout = request.connectTimeoutSeconds * 1000
            connection.readTimeout = request.readTimeoutSeconds * 1000
            request.header.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            if (request.contentType != Request.ContentType.NONE) {
                connection.setRequestProperty("Content-Type", request.contentType.value)
            }
            if (request.body.isNotEmpty() && request.method != Request.MethodType.GET) {
                connection.doOutput = true
                connection.outputStream.use { it.write(request.body) }
            }
            val status = connection.responseCode
            // From 400 on, the body comes from errorStream, which can be null; the empty-array
            // fallback below covers that case.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val content = stream?.use { it.readBytes() } ?: ByteArray(0)
            val header = mutableMapOf<String, String>()
            // The status line's null key is dropped, and repeated headers are joined with commas.
            connection.headerFields.forEach { (k, v) -> if (k != null && v.isNotEmpty()) header[k] = v.joinToString(",") }
            val result = if (status in 200..299) Result(Result.Code.Success, "OK") else Result(Result.Code.HttpError, "HTTP $status")
            Response(status, header, content, request, result)
        } catch (e: SocketTimeoutException) {
            Response(0, mutableMapOf(), null, request, Result(Result.Code.Timeout, e.toString()))
        } catch (e: Exception) {
            Response(0, mutableMapOf(), null, request, Result(Result.Code.NetworkError, e.toString()))
        }
        response.prevLatency = System.currentTimeMillis() - started
        response.logContent = null
        return response
    }
}
