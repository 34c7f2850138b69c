package com.galvivo.authv4

import com.galvivo.standalone.HiveLifecycle

/** The sign-in module: setup, sign-in and the account state. */
object AuthV4Impl {
    /** Whether setup has finished (HiveLifecycle records it). */
    fun isSetup(): Boolean = HiveLifecycle.isSetup
}
