package com.galvivo

/** Social V4: the social services a game reaches through the SDK's social providers. */
object SocialV4 {
    /** The social services; HIVE is the SDK's own hub, the others are outside services. */
    enum class ProviderType {
        HIVE,
        FACEBOOK,
        GOOGLE
    }
}
