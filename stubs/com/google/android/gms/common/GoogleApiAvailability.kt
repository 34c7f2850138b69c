// Stand-in for Play services' availability check (Google's Maven is not reachable): the device's Play services
// are present unless a test sets another status; a resolvable status offers an error dialog.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
    const val SERVICE_VERSION_UPDATE_REQUIRED = 2
    const val SERVICE_DISABLED = 3
    const val SERVICE_INVALID = 9
}

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = status

    /** Missing, outdated and disabled services can be fixed by the user; an invalid install cannot. */
    fun isUserResolvableError(errorCode: Int): Boolean = errorCode in
        listOf(ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, ConnectionResult.SERVICE_DISABLED)

    /**
     * Ignores requestCode. Its button only closes the dialog, where Play services' starts a fix.
     */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? =
        if (!isUserResolvableError(errorCode)) null
        else AlertDialog.Builder(activity).setMessage("Google Play services are not available ($errorCode)")
            .setPositiveButton(android.R.string.ok, null).create()

    companion object {
        private val instance = GoogleApiAvailability()

        /** The device's Play services status (stand-in state; a test may change it). */
        @JvmStatic
        var status: Int = ConnectionResult.SUCCESS

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
