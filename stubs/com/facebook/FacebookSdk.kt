// Stand-in for the Facebook SDK (not served here): only the members this project calls.
package com.facebook

object FacebookSdk {
    /**
     * A fixed text here, not the SDK's version number.
     */
    @JvmStatic
    fun getSdkVersion(): String = "stand-in"

    /** The Facebook app id of the game (the SDK reads it from the manifest; the caller sets it here). */
    @JvmStatic
    var applicationId: String = ""
}
