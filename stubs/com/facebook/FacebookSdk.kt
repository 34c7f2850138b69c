// Stand-in for the Facebook SDK (not served here): only the members this project calls.
package com.facebook

object FacebookSdk {
    @JvmStatic
    fun getSdkVersion(): String = "stand-in"
}
