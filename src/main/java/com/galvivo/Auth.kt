package com.galvivo

import com.galvivo.auth.AuthImpl

/** Auth v1: the player of the hub (v1) login. */
object Auth {
    /** The v1 account: the hub uid, the device id and the session of the hub login. */
    class Account(private val uid: String?, private val did: String?, private val sessionKey: String?) {
        fun getUid(): String? = uid
        fun getDid(): String? = did
        fun getSessionKey(): String? = sessionKey
    }

    /** The account of the last hub login (its uid is null before one). */
    fun getAccount(): Account = AuthImpl.account
}
