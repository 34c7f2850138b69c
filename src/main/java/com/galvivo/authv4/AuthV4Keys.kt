package com.galvivo.authv4

/**
 * The keys under which the sign-in module keeps its values in the SDK's store (base Property).
 *
 * [DID] is the key `Property` serves a read of `AuthKeys.DID` from once setup has run, so the device id that setup
 * stores here is the one every reader (`AuthKeys.DID` or `AuthV4Keys.DID`) gets.
 */
object AuthV4Keys {
    /**
     * Changing this string leaves the id already stored under the old key unread on installed
     * devices.
     */
    const val DID = "authv4.did"
    /** The signed-in player (`PlayerInfo.serialize`), kept for the automatic sign-in. */
    const val PLAYER_INFO = "authv4.player_info"
}
