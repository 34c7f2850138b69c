// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin; Google's Maven is not reachable). The
// device holds one Google account (an e-mail a test may change); an app's client signs it in silently once the
// user has signed in through the sign-in screen. The account's id and tokens are derived from the e-mail and the
// server client id the app asked with. A test may make sign-in fail with a status code (12501: the user cancels).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class GoogleSignInStatusCodes : CommonStatusCodes() {
    companion object {
        const val SIGN_IN_FAILED = 12500
        const val SIGN_IN_CANCELLED = 12501
    }
}

class GoogleSignInAccount internal constructor(
    val id: String?,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
    val idToken: String?,
    val serverAuthCode: String?,
    val grantedScopes: Set<Scope>,
)

class GoogleSignInOptions private constructor(val serverClientId: String?, val scopes: Set<Scope>) {
    val scopeArray: Array<Scope> get() = scopes.toTypedArray()

    class Builder(base: GoogleSignInOptions) {
        private val scopes = base.scopes.toMutableSet()
        private var serverClientId: String? = null

        fun requestEmail() = apply { scopes.add(Scope("email")) }
        fun requestId() = apply { scopes.add(Scope("openid")) }
        fun requestProfile() = apply { scopes.add(Scope("profile")) }
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = checkClientId(serverClientId) }
        fun requestServerAuthCode(serverClientId: String) = apply { this.serverClientId = checkClientId(serverClientId) }
        fun build() = GoogleSignInOptions(serverClientId, scopes)

        private fun checkClientId(id: String): String {
            require(id.isNotBlank()) { "the server client id must not be empty" }
            require(serverClientId == null || serverClientId == id) { "two server client ids were given" }
            return id
        }
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, setOf(Scope("openid")))
        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(null, setOf(Scope("https://www.googleapis.com/auth/games_lite")))
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    /** Signs the device's account in without a screen, once the user has signed in to the app before. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        // Every task returned here is already complete, where the library's silent sign-in may
        // finish later, so a caller must not count on its listener running at once.
        GoogleSignIn.refuseWith?.let { return Tasks.forException(ApiException(it)) }
        if (GoogleSignIn.lastAccount == null) return Tasks.forException(ApiException(CommonStatusCodes.SIGN_IN_REQUIRED))
        return Tasks.forResult(GoogleSignIn.accountOf(GoogleSignIn.deviceAccount, options.serverClientId, options.scopes))
    }

    /** The sign-in screen's intent; its result (the same intent back, or null when the user leaves) is read by getSignedInAccountFromIntent. */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_CLIENT_ID, options.serverClientId)
            .putExtra(GoogleSignIn.EXTRA_SCOPES, options.scopes.map { it.scopeUri }.toTypedArray())

    fun signOut(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    internal const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    internal const val EXTRA_CLIENT_ID = "serverClientId"
    internal const val EXTRA_SCOPES = "scopes"

    /** The Google account on the device (stand-in state; a test may change it). */
    @JvmStatic
    var deviceAccount: String = "player@example.com"

    /** When set, sign-in fails with this status code (stand-in state; a test may set it). */
    @JvmStatic
    var refuseWith: Int? = null

    internal var lastAccount: GoogleSignInAccount? = null

    /** Forgets the signed-in account and restores the device's defaults (stand-in state, for tests). */
    @JvmStatic
    fun standInReset() {
        deviceAccount = "player@example.com"
        refuseWith = null
        lastAccount = null
    }

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean =
        account != null && account.grantedScopes.containsAll(scopes.toList())

    /** Reads the sign-in screen's answer: the account the user signed in, or the status it failed with. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        refuseWith?.let { return Tasks.forException(ApiException(it)) }
        if (data == null || data.action != ACTION_SIGN_IN) {
            return Tasks.forException(ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))
        }
        val scopes = data.getStringArrayExtra(EXTRA_SCOPES).orEmpty().map { Scope(it) }.toSet()
        val account = accountOf(deviceAccount, data.getStringExtra(EXTRA_CLIENT_ID), scopes)
        lastAccount = account
        return Tasks.forResult(account)
    }

    internal fun accountOf(email: String, serverClientId: String?, scopes: Set<Scope>): GoogleSignInAccount {
        val id = "1" + UUID.nameUUIDFromBytes(email.toByteArray()).mostSignificantBits.toULong().toString().padStart(20, '0')
        val name = email.substringBefore('@')
        val account = GoogleSignInAccount(id, email, name, Uri.parse("https://photos.example.com/$id.png"),
            serverClientId?.let { "idtoken.$id.$it" }, serverClientId?.let { "authcode-$id-${UUID.randomUUID()}" }, scopes)
        lastAccount = account
        return account
    }
}
