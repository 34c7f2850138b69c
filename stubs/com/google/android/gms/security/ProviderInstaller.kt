// Stand-in for Play services' ProviderInstaller (Google's Maven is not reachable): the JDK's security provider
// is already current, so there is nothing to install.
package com.google.android.gms.security

import android.content.Context

object ProviderInstaller {
    /**
     * Does nothing here, while Play services' version may throw when it cannot update the security
     * provider.
     */
    @JvmStatic
    fun installIfNeeded(context: Context) {}
}
