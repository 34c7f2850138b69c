package com.prilerex.hiveprotocol

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.put
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends one [ProtocolRequest] and hands the request, with its response built, back: through [request] with a
 * callback on the main thread, or as the value of the suspending [request].
 */
class Protocol<T : ProtocolRequest>(val req: T) {
    fun setHeader(key: HiveKeys, value: String): Protocol<T> = apply { req.coreRequest.header[key.value] = value }

    fun setParam(key: HiveKeys, value: Any?): Protocol<T> = apply { req.jsonBody.put(key, value) }

    fun request(callback: (T) -> Unit) {
        scope.launch {
            val done = request()
            // The callback runs on the main thread, while the network call itself ran on IO.
            withContext(Dispatchers.Main) { callback(done) }
        }
    }

    suspend fun request(): T = withContext(Dispatchers.IO) {
        // The response is built into the request in place, and the same request object is
        // returned.
        req.toResponse(Network.execute(req.toCoreRequest()))
        req
    }

    override fun toString(): String = "Protocol(${req::class.simpleName}: ${req.coreRequest.url})"

    companion object {
        /**
         * One scope is shared by every protocol. SupervisorJob keeps one failed request from
         * cancelling the others.
         */
        internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}

/**
 * T needs an accessible no-argument constructor, or the reflective call throws at run time.
 */
inline fun <reified T : ProtocolRequest> Protocol(): Protocol<T> = Protocol(T::class.java.getDeclaredConstructor().newInstance())
