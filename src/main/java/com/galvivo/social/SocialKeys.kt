/*
 * Gathers the string keys used for the social uid and session token, PGS enable and retry
 * settings, peppermint guest ids, and the uid and vid lists for message writes.
 */
package com.galvivo.social

internal object SocialKeys {
        val UID = "social.uid"
        val UID_SESSION_TOKEN = "social.session_token"

        val ENABLE_PGS = "social.pgs.enable"
        val RETRY_PGS = "social.pgs.retry_count"
        val MAX_RETRY_PGS = "social.pgs.max_retry"

        val PEPPERMINT = "peppermint"
        val PEPPERMINT_GUEST = "peppermint_guest"
        val DID = "did"
        val PEPPERMINT_GUEST_UID = "guest_uid"

        val SOCIAL_MESSAGE_WRITE_UID_LIST = "social.message.write.uid.list"
        val SOCIAL_MESSAGE_WRITE_VID_LIST = "social.message.write.vid.list"
}
