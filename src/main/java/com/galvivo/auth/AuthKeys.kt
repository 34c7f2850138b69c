/*
 * Only string constants live here: store keys prefixed "auth.", alongside a few unprefixed values.
 * AuthV4Impl reads DID from the same store.
 */
package com.galvivo.auth

/** The keys under which the sign-in modules keep their values in the SDK's store (base Property). */
object AuthKeys {
    /**
     * AuthV4Impl.storedDid reads this key only when the v4 DID key is missing or blank. An empty
     * result there fails setup unless the server returns a DID.
     */
    const val DID = "auth.did"
    const val MIGRATION_COMPLETION = "auth.migration_completion"
    const val AGREEMENT_VERSION = "auth.agreement_version"
    const val AGREEMENT_SCHEME_DATA = "auth.agreement_scheme_data"
    const val AGREEMENT_EX_STATE = "auth.agreement_ex_state"
    const val AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_scheme_data"
    const val AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state"
    /**
     * These constants carry no "auth." prefix. The two COMPLETED values are the same string,
     * "completed".
     */
    const val AGREEMENT_PRIVACY_VALUE_AGREE = "agree"
    const val AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed"
    const val AGREEMENT_LOG_PROPERTY = "auth.agreement_log"
    const val AGREEMENT_LOG_VALUE_SENDING = "sending"
    const val AGREEMENT_LOG_VALUE_COMPLETED = "completed"
    const val AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid"
    const val DOWNLOAD_CHECK_APP_VERSION = "auth.download_check_app_version"
    const val IS_CHECKED_PERMISSION = "auth.is_checked_permission"
    const val PERMISSION_VIEW_PAGE_SHOWN = "auth.permission_view_page_shown"
    const val PERMISSION_VIEW_DATA_SHOWN = "auth.permission_view_data_shown"
}
