// Stand-in for the servers' addresses, which this project does not have: every zone of every server points at the
// stand-in server (standin.StandInServer), whose address the system property "hive.stub.server" gives. Each value
// is that address in the hex form UrlManager reads; nothing here decodes.
package com.prilerex.hiveprotocol

private val standInHex: String
    get() = "http://${System.getProperty("hive.stub.server", "127.0.0.1")}".toByteArray(Charsets.ISO_8859_1)
        .joinToString("") { "%02x".format(it) }

/** The four zones, all at the stand-in server. */
abstract class StandInHexUrl {
    val real: String get() = standInHex
    val sandbox: String get() = standInHex
    val test: String get() = standInHex
    val dev: String get() = standInHex
}

object ActiveUserHexUrl : StandInHexUrl()
object AdultConfirmHexUrl : StandInHexUrl()
object AnalyticsHexUrl : StandInHexUrl()
object AuthV4HexUrl : StandInHexUrl()
object ActiveCcuHexUrl : StandInHexUrl()
object StandByCcuHexUrl : StandInHexUrl()
object CommunityWebHexUrl : StandInHexUrl()
object CustomerCenterHexUrl : StandInHexUrl()
object IapV1HexUrl : StandInHexUrl()
object IapV2HexUrl : StandInHexUrl()
object IapV4HexUrl : StandInHexUrl()
object IapV4VerifyHexUrl : StandInHexUrl()
object LebiApiV1HexUrl : StandInHexUrl()
object LebiApiV2HexUrl : StandInHexUrl()
object LebiWebHexUrl : StandInHexUrl()
object ChinaMarketCallbackUrlHexUrl : StandInHexUrl()
object LoginCenterHexUrl : StandInHexUrl()
object MembershipHexUrl : StandInHexUrl()
object MercuryHexUrl : StandInHexUrl()
object OfferwallHexUrl : StandInHexUrl()
object ProfileApiHexUrl : StandInHexUrl()
object ProfileWebHexUrl : StandInHexUrl()
object PromotionV2HexUrl : StandInHexUrl()
object ProvisionHexUrl : StandInHexUrl()
object PushHexUrl : StandInHexUrl()
object PushV4HexUrl : StandInHexUrl()
object SocialApiHexUrl : StandInHexUrl()
object SocialWebHexUrl : StandInHexUrl()
object SocialFriendApiHexUrl : StandInHexUrl()
object SocialFriendWebHexUrl : StandInHexUrl()
object ChatbotHexUrl : StandInHexUrl()
object UserEngagementHexUrl : StandInHexUrl()
object TimeZoneHexUrl : StandInHexUrl()
object TermsHexUrl : StandInHexUrl()
object WithHiveHexUrl : StandInHexUrl()
