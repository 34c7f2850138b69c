package com.prilerex.hivecore

/** The transport result of one request: whether the connection, the HTTP status and the body were fine. */
class Result(val code: Code, val message: String) {
    enum class Code { Success, NetworkError, Timeout, HttpError, InvalidResponse, DecryptionFailed }

    /**
     * Only Success counts. Every other code, HttpError included, is a failure.
     */
    fun isSuccess(): Boolean = code == Code.Success

    override fun toString(): String = "Result { code: $code, message: $message }"
}
