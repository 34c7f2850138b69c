// Stand-in for Play services' common API types (ApiException, CommonStatusCodes, Scope; Google's Maven is not
// reachable): the status codes the sign-in and games stand-ins fail with.
package com.google.android.gms.common.api

open class ApiException(val statusCode: Int) : Exception("$statusCode: ${CommonStatusCodes.getStatusCodeString(statusCode)}")

open class CommonStatusCodes {
    companion object {
        const val SUCCESS = 0
        const val SIGN_IN_REQUIRED = 4
        const val NETWORK_ERROR = 7
        const val INTERNAL_ERROR = 8
        const val DEVELOPER_ERROR = 10
        const val ERROR = 13
        const val CANCELED = 16

        /**
         * Only the codes above get names. Play services names more.
         */
        @JvmStatic
        fun getStatusCodeString(statusCode: Int): String = when (statusCode) {
            SUCCESS -> "SUCCESS"
            SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
            NETWORK_ERROR -> "NETWORK_ERROR"
            INTERNAL_ERROR -> "INTERNAL_ERROR"
            DEVELOPER_ERROR -> "DEVELOPER_ERROR"
            ERROR -> "ERROR"
            CANCELED -> "CANCELED"
            else -> "unknown status code: $statusCode"
        }
    }
}

/** An OAuth scope a sign-in asks for. */
data class Scope(val scopeUri: String)
