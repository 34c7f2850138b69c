package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Signs a player in with an IdP account (`idp_id`, `idp_user_id`, the IdP's token): `data` holds the player
 * (`player_id`, `idp_user_id`, `idp_id`), `list` the player's other linked accounts and the `Authorization`
 * header the player's token.
 */
open class SignInIdp : AuthV4Request() {
    /**
     * A getter, so SignIn and SelectIdp override only the address and share the response type.
     */
    override val url: String get() = UrlManager.AuthV4.signInIdp

    lateinit var response: SignInIdpResponse
        private set

    class SignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Both are null when the answer lacks them or they have another JSON type.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
        val list: JSONArray? = contentJSONObject.optJSONArray("list")
    }

    override fun toResponse(coreResponse: Response) {
        response = SignInIdpResponse(coreResponse)
    }

    /**
     * javaClass is the runtime class, so SignIn and SelectIdp print their own names.
     */
    override fun toString(): String = "${javaClass.simpleName}(${coreRequest.url})"
}

/** Signs a new guest player in on this device (`did`); the answer has the same form as [SignInIdp]'s. */
class SignIn : SignInIdp() {
    /**
     * Only the URL differs, and the response is still a SignInIdpResponse.
     */
    override val url: String get() = UrlManager.AuthV4.signIn
}

/**
 * Settles a connect conflict: the signed-in player (`player_id`) picks `selected_player_id`, itself (the IdP
 * account `idp_id`/`idp_user_id` moves to it) or the player the account belongs to (which is then signed in);
 * the answer has the same form as [SignInIdp]'s, for the picked player.
 */
class SelectIdp : SignInIdp() {
    override val url: String get() = UrlManager.AuthV4.selectIdp
}
