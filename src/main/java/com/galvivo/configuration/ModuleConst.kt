package com.galvivo.configuration

/** The version of each module of the SDK. */
object ModuleConst {
    /**
     * All six modules here carry the same version string.
     */
    enum class ModuleVersion(val version: String) {
        CORE("4.15.5.1"),
        AUTHV4("4.15.5.1"),
        IAPV4("4.15.5.1"),
        PUSH("4.15.5.1"),
        PROMOTION("4.15.5.1"),
        SOCIAL("4.15.5.1"),
    }
}
