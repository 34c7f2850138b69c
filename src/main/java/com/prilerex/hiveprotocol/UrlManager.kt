/*
 * Builds the addresses of the app's remote services and rewrites a request address to a mirror
 * when a mirror map is set. setMirrorUrl stores a JSON object as text in Configuration, and
 * getMirrorUrl parses that text again on every call to look up the request's host and path. Each
 * nested service object implements Server. Its server getter finds a companion object by
 * reflection, reads the hex string for the current Configuration.zone and decodes it into a base
 * address. Every endpoint property then adds its path to that base. Nothing is cached, so a new
 * zone or mirror map takes effect on the next read.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import java.net.URL
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import org.json.JSONObject

/**
 * Stateless holder: the mirror map lives in Configuration and each base address is rebuilt from
 * reflection on every read.
 */
object UrlManager {

    /**
     * Replaces any earlier map with the serialized JSON. The content is not checked here; a
     * malformed map only surfaces later, when getMirrorUrl fails to parse it and returns null.
     */
    fun setMirrorUrl(mirrorServerDomains: JSONObject) {
        Configuration.mirrorUrl = mirrorServerDomains.toString()
    }

    /**
     * Returns null when no map is stored, when no key matches, or when parsing the map or the
     * input throws.
     */
    fun getMirrorUrl(inputUrl: String): String? {

        var mirrorUrl: String? = null
        val mirrorServerDomains = Configuration.mirrorUrl

        // An unset or blank map skips parsing entirely, so the common no-mirror case costs
        // nothing.
        if (!mirrorServerDomains.isNullOrBlank()) {

            try {

                val mirrorServers = JSONObject(mirrorServerDomains)
                // URL() throws for input without a recognised protocol, and the catch below
                // handles it. host excludes any port, and path excludes the query and fragment, so
                // those parts never take part in matching and are not carried into the mirror
                // result.
                val (protocol, domain, path) = URL(inputUrl).let { url ->
                    Triple(url.protocol, url.host, url.path)
                }

                // Keys must equal host plus path exactly, with no trailing-slash or case folding.
                // For input with host h.example and path /api, only the key "h.example/api"
                // matches. JSONObject keys are unique, so at most one key can match.
                mirrorServers.keys().forEach { mirrorKey ->
                    if (mirrorKey == domain + path) {
                        mirrorUrl = "$protocol://" + mirrorServers.getString(mirrorKey)
                    }
                }

            } catch (e: Exception) {
                // The failure is only printed, and mirrorUrl keeps whatever it held before the
                // exception, normally null.
                e.printStackTrace()
            }
        }

        return mirrorUrl
    }

    interface Server {

        /**
         * Looks up the first member property with that exact name on the runtime class through
         * kotlin-reflect. first throws NoSuchElementException when the name is absent, which the
         * server getter catches. The cast to R is unchecked, so a value of the wrong type fails
         * only where the caller uses it.
         */
        fun <R> getProperty(instance: Any, propertyName: String): R {
            @Suppress("UNCHECKED_CAST")
            val property = instance::class.memberProperties.first { it.name == propertyName } as KProperty1<Any, *>
            @Suppress("UNCHECKED_CAST")
            return property.get(instance) as R
        }

        // The hex-encoded address of each zone is kept in an object named "<ServerName>HexUrl".
        val server: String
            get() {

                // Any failure becomes an empty base address rather than an exception: a missing
                // class, a missing property or undecodable hex.
                val result = runCatching {

                    // For AuthV4 this loads com.prilerex.hiveprotocol.AuthV4HexUrl. Renaming a
                    // Server object or moving the package breaks the lookup, and the error shows
                    // only as a log line and an empty base.
                    val clazz: Class<*> =
                        Class.forName("com.prilerex.hiveprotocol.${this::class.simpleName}HexUrl")

                    // objectInstance is null when the loaded class is not a Kotlin object. The
                    // following non-safe let then receives null and decodes "" into an empty base.
                    clazz.kotlin.objectInstance?.let { objectInstance ->

                        when (Configuration.zone) {
                            // Each zone reads a property named after it in lower case. A companion
                            // object therefore needs all four of real, sandbox, test and dev, or
                            // reading the current zone throws and is caught.
                            Configuration.ZoneType.REAL -> {
                                getProperty<String?>(objectInstance, "real")
                            }

                            Configuration.ZoneType.SANDBOX -> {
                                getProperty<String?>(objectInstance, "sandbox")
                            }

                            Configuration.ZoneType.TEST -> {
                                getProperty<String?>(objectInstance, "test")
                            }

                            Configuration.ZoneType.DEV -> {
                                getProperty<String?>(objectInstance, "dev")
                            }
                        } ?: ""
                    }.let { hexToStr(it ?: "") }
                }

                // Logs only the message, at debug level. The caller still gets a usable but empty
                // base.
                result.onFailure {
                    Logger.d("Failed UrlManager.Server.getServer()\nThrowable: ${it.message}")
                }

                // An empty base makes every endpoint of this object just its path, such as
                // "/auth/signin".
                return result.getOrDefault("")
            }

        /**
         * Decodes consecutive pairs of hex digits into one character each, so "4142" becomes "AB"
         * and "" becomes "". An odd length makes substring run past the end and throw. A non-hex
         * pair throws NumberFormatException. Each pair gives a code from 0 to 255.
         */
        fun hexToStr(hex: String): String {

            val sb = StringBuilder("")
            var i = 0
            while (i < hex.length) {
                // toInt(16) accepts upper and lower case digits. The code becomes a Char directly,
                // so no charset decoding is applied.
                sb.append(hex.substring(i, i + 2).toInt(16).toChar())
                i += 2
            }
            return sb.toString()
        }
    }

    /**
     * All nine properties resolve to the same gateway address, so the choice of property does not
     * change the address; it only names the call site.
     */
    object ActiveUser : Server {
        val getDid: String get() = "$server/gateway.php"
        val getNotice: String get() = "$server/gateway.php"
        val getConfig: String get() = "$server/gateway.php"
        val getAgreement: String get() = "$server/gateway.php"

        val updateDid: String get() = "$server/gateway.php"
        val agreement: String get() = "$server/gateway.php"
        val download: String get() = "$server/gateway.php"
        val sessionLog: String get() = "$server/gateway.php"
        val referrer: String get() = "$server/gateway.php"
    }

    /**
     * adultConfirm is the base plus a trailing slash, unlike adultCheck, which has a fixed path.
     */
    object AdultConfirm : Server {
        val adultCheck: String get() = "$server/api/call"
        val adultConfirm: String get() = "$server/"
    }

    /**
     * Its base comes from AnalyticsHexUrl, independent of every other service.
     */
    object Analytics : Server {
        val analyticsLog: String get() = "$server/v1/recv"
    }

    /**
     * The base comes from AuthV4HexUrl. The device and SMS paths below share that base with the
     * auth and player paths.
     */
    object AuthV4 : Server {
        val blacklist: String get() = "$server/blacklist"
        val connect: String get() = "$server/auth/connect"
        val disconnect: String get() = "$server/auth/disconnect"
        val getIdpUid: String get() = "$server/player/get-idpuid"
        val getPolicy: String get() = "$server/player/get-policy"
        val getToken: String get() = "$server/token/get-token"
        val getUid: String get() = "$server/token/get-uid"
        val idp: String get() = "$server/idp"
        val isGamerId: String get() = "$server/player/is-gamerid"
        val selectIdp: String get() = "$server/auth/selectidp"
        val signIn: String get() = "$server/auth/signin"
        val signInIdp: String get() = "$server/auth/signinidp"
        val signInPlayer: String get() = "$server/auth/signinplayer"
        val viewIdp: String get() = "$server/view/idp"
        val viewSelectIdp: String get() = "$server/view/selectidp"

        val deviceSetUser: String get() = "$server/device/set-user"
        val deviceModifyUser: String get() = "$server/device/modify-user"
        val deviceDeleteUser: String get() = "$server/device/delete-user"
        val deviceAdd: String get() = "$server/device/add"
        val deviceGet: String get() = "$server/device/get"
        val deviceDelete: String get() = "$server/device/delete"
        val smsSend: String get() = "$server/sms/send"
        val smsVerify: String get() = "$server/sms/verify"
    }

    /**
     * ActiveCcu and StandByCcu use the same path but resolve separate companion objects, so only
     * their bases can differ.
     */
    object ActiveCcu : Server {
        val ccu: String get() = "$server/ccu2"
    }

    object StandByCcu : Server {
        val ccu: String get() = "$server/ccu2"
    }

    object CommunityWeb : Server {
        val view: String get() = "$server/login_webview"
    }

    object CustomerCenter : Server {
        val inquiry: String get() = "$server/"
    }

    /**
     * The check path uses check2.c2s, while the other three use their own names with the .c2s
     * suffix.
     */
    object IapV1 : Server {
        val check: String get() = "$server/common/billing/check2.c2s"
        val init: String get() = "$server/common/billing/init.c2s"
        val log: String get() = "$server/common/billing/log.c2s"
        val verify: String get() = "$server/common/billing/verify.c2s"
    }

    /**
     * All five IapV2 properties give one identical address.
     */
    object IapV2 : Server {
        val market: String get() = "$server/api/call"
        val purchase: String get() = "$server/api/call"
        val purchaseCheck: String get() = "$server/api/call"
        val shop: String get() = "$server/api/call"
        val shopBadge: String get() = "$server/api/call"
    }

    /**
     * Five properties share api_v4/call; only signature and refundInfo have distinct paths.
     */
    object IapV4 : Server {
        val market: String get() = "$server/api_v4/call"
        val postPurchase: String get() = "$server/api_v4/call"
        val prePurchase: String get() = "$server/api_v4/call"
        val product: String get() = "$server/api_v4/call"
        val purchase: String get() = "$server/api_v4/call"
        val signature: String get() = "$server/api_v4/signature/vivo"
        val refundInfo: String get() = "$server/api_v4/refund/info"
    }

    object IapV4Verify : Server {
        val verifyRepayment: String get() = "$server/api_v4/verify_repayment"
    }

    /**
     * All three LebiApiV1 properties point to the same BillRequest2.c2s address.
     */
    object LebiApiV1 : Server {
        val balance: String get() = "$server/module/BillRequest2.c2s"
        val buyItem: String get() = "$server/module/BillRequest2.c2s"
        val init: String get() = "$server/module/BillRequest2.c2s"
    }

    /**
     * All five LebiApiV2 properties point to the same module/api address.
     */
    object LebiApiV2 : Server {
        val balance: String get() = "$server/module/api"
        val initialize: String get() = "$server/module/api"
        val purchase: String get() = "$server/module/api"
        val restore: String get() = "$server/module/api"
        val verifyOrder: String get() = "$server/module/api"
    }

    object LebiWeb : Server {
        val charge: String get() = "$server/cn/login/BillLogin.jsp"
    }

    /**
     * One base with a path segment per store name; each read rebuilds the full address from the
     * current zone.
     */
    object ChinaMarketCallbackUrl : Server {
        val xiaomi: String get() = "$server/xiaomi"
        val oppo: String get() = "$server/oppo"
        val vivo: String get() = "$server/vivo"
        val tencent: String get() = "$server/tencent"
    }

    object LoginCenter : Server {
        val getUid: String get() = "$server/api/getUid"
        val getVid: String get() = "$server/api/getVid"
        val guestLogin: String get() = "$server/api/guestLogin"
        val login: String get() = "$server/api/login"
        val logout: String get() = "$server/api/logout"
        val preLogin: String get() = "$server/api/preLogin"
        val update: String get() = "$server/api/update"
    }

    object Membership : Server {
        val getGdpr: String get() = "$server/server/policy/get-gdpr"
        val getId: String get() = "$server/api/token/get-id"
        val getSession: String get() = "$server/api/player/get-session"
        val getView: String get() = "$server/login/gdpr/get-view"
        val login: String get() = "$server/main/login"
    }

    /**
     * Mercury's video paths match PromotionV2's, but the addresses differ when their companion
     * objects hold different bases.
     */
    object Mercury : Server {
        val badge: String get() = "$server/init/badge"
        val checkUid: String get() = "$server/api/checkUid"
        val customBoard: String get() = "$server/custom_board"
        val eventBanner: String get() = "$server/api/eventbanner"
        val fullBanner: String get() = "$server/mercury_new/fullbanner"
        val init: String get() = "$server/init"
        val main: String get() = "$server/mercury_new"
        val moreGames: String get() = "$server/api/moregames"
        val moreGamesLogging: String get() = "$server/logging/moregames"
        val notice: String get() = "$server/notice"
        val review: String get() = "$server/api/review"
        val reviewLogging: String get() = "$server/logging/review"
        val videoEnd: String get() = "$server/video/end"
        val videoClose: String get() = "$server/video/close"
    }

    object Offerwall : Server {
        val init: String get() = "$server/api/init"
        val reward: String get() = "$server/api/reward"
        val web: String get() = "$server/"
    }

    /**
     * Only profileGetUser lacks the v4 prefix, so it is the one path that differs in version.
     */
    object ProfileApi : Server {
        val getPlayer: String get() = "$server/v4/profile/get-player"
        val upload: String get() = "$server/v4/profile/upload"
        val uploadFile: String get() = "$server/v4/profile/upload-file"
        val profileGetUser: String get() = "$server/profile/get-user"
    }

    object ProfileWeb : Server {
        val view: String get() = "$server/v4/view/profile/information"
    }

    /**
     * Several paths repeat Mercury's; the base from PromotionV2HexUrl decides which host they
     * reach.
     */
    object PromotionV2 : Server {
        val init: String get() = "$server/api/init"
        val review: String get() = "$server/api/review"
        val reviewClick: String get() = "$server/api/review/click"
        val moreGames: String get() = "$server/api/moregames"
        val moreGamesClick: String get() = "$server/api/moregames/click"
        val news: String get() = "$server/news"
        val newsNotice: String get() = "$server/news/notice"
        val newsSpot: String get() = "$server/news/soit"
        val newsBanner: String get() = "$server/news/banner"
        val customView: String get() = "$server/custom/view"
        val custemBoard: String get() = "$server/custom/board"
        val direct: String get() = "$server/news/direct"
        val offerwall: String get() = "$server/offerwall"
        val uaUser: String get() = "$server/ua/user"
        val videoEnd: String get() = "$server/video/end"
        val videoClose: String get() = "$server/video/close"

        val banner: String get() = "$server/api/banner"
        val companion: String get() = "$server/api/get/companion"
        val cpi: String get() = "$server/api/cpi"
        val cpa: String get() = "$server/api/cpa"
        val navigation: String get() = "$server/api/dashboard/nav"
        val bannerList: String get() = "$server/api/banner/list"

        val newsLogOpenBanner: String get() = "$server/news/log_open/banner_image"
        val newsLogClickBanner: String get() = "$server/news/log_click/banner_image"
    }

    /**
     * All paths are under provision except verifyRemoteLogging, which is under configuration on
     * the same base.
     */
    object Provision : Server {
        val addDownload: String get() = "$server/provision/add-download"
        val addSetInfo: String get() = "$server/provision/addset-info"
        val getAgreement: String get() = "$server/provision/get-agreement"
        val getBlockedCountry: String get() = "$server/provision/get-blocked-country"
        val getInfo: String get() = "$server/provision/get-info"
        val getMaintenance: String get() = "$server/provision/get-maintenance"
        val getWhitelistDomain: String get() = "$server/provision/get-whitelist-domain"
        val integration: String get() = "$server/provision/integration"
        val metadataInitInteraction: String get() = "$server/provision/metadata-init-interaction"
        val verifyRemoteLogging: String get() = "$server/configuration/verifyRemoteLogging"
    }

    /**
     * These paths end in .php, unlike the REST-style paths of PushV4 below.
     */
    object Push : Server {
        val agreeV1Get: String get() = "$server/api/agree/v1/get.php"
        val agreeV1Set: String get() = "$server/api/agree/v1/set.php"
        val confirm: String get() = "$server/api/confirm.php"
        val sender: String get() = "$server/api/sender.php"
        val tokenReg: String get() = "$server/api/token_reg.php"
        val tokenUnreg: String get() = "$server/api/token_unreg.php"
    }

    object PushV4 : Server {
        val agreement: String get() = "$server/push/agreement"
        val agreementInfo: String get() = "$server/push/agreement/info"
        val opens: String get() = "$server/push/opens"
        val senderId: String get() = "$server/push/apps/google/senderId"
        val tokens: String get() = "$server/push/2/tokens"
    }

    /**
     * undefinedRequest is the base plus a slash and serves as the address for requests without a
     * path of their own here.
     */
    object SocialApi : Server {
        val deviceUsePGS: String get() = "$server/device/use_pgs"
        val user: String get() = "$server/user"
        val userMe: String get() = "$server/user/me"
        val userMeNotifications: String get() = "$server/user/me/notifications"
        val userModify: String get() = "$server/user/modify_info"
        val users: String get() = "$server/users"

        val userV2: String get() = "$server/v2/user"
        val userMeV2: String get() = "$server/v2/user/me"
        val usersV2: String get() = "$server/v2/users"

        val guest: String get() = "$server/guest/create"
        val guestKey: String get() = "$server/guest/key"
        val guestGenereate: String get() = "$server/guest/generate"
        val guestAuth: String get() = "$server/guest/auth"
        val guestLogin: String get() = "$server/guest/login"

        val deviceRegistered: String get() = "$server/device/registered"

        val saveDataUpload: String get() = "$server/savedata/upload"
        val saveDataDownload: String get() = "$server/savedata/download"
        val saveDataDelete: String get() = "$server/savedata/delete"

        val uploadImage: String get() = "$server/upload/image_with_json"
        val wallWrite: String get() = "$server/wall/write"

        val guestStatusSaveData: String get() = "$server/guest/status_savedata"

        val socialConnect: String get() = "$server/social/connect"

        val undefinedRequest: String get() = "$server/"
    }

    /**
     * login maps to the auth path, and logout to auth/logout_proc on the same base.
     */
    object SocialWeb : Server {
        val game: String get() = "$server/game"
        val inquiry: String get() = "$server/inquiry"
        val home: String get() = "$server/home"
        val login: String get() = "$server/auth"
        val logout: String get() = "$server/auth/logout_proc"
        val guestAcquire: String get() = "$server/guest"
        val guestBind: String get() = "$server/guest/bind"
        val profile: String get() = "$server/profile"
        val editProfilePicture: String get() = "$server/edit/profile/picture"
        val editFacebook: String get() = "$server/edit/facebook"
        val undefinedRequest: String get() = "$server/"
    }

    object SocialFriendApi : Server {
        /**
         * The Deprecated annotation makes the compiler warn at every use of these two addresses;
         * the addresses still resolve as usual.
         */
        @Deprecated(message = "GCPSDK-294")
        val addressBookSync: String get() = "$server/api/addressbook/addressbooksync"

        @Deprecated(message = "GCPSDK-294")
        val addressBookSyncCount: String get() = "$server/api/addressbook/addressbooksynccount"

        val friendsAll: String get() = "$server/api/friends"
        val friendsInGame: String get() = "$server/api/friends/game"
        val friendsOutGame: String get() = "$server/api/friends/other"

        val friendsAllV2: String get() = "$server/api/v2/friends"
        val friendsInGameV2: String get() = "$server/api/v2/friends/game"
        val friendsOutGameV2: String get() = "$server/api/v2/friends/other"

        val friendsInvite: String get() = "$server/api/message/get_invitations"
        val messageNotiCount: String get() = "$server/api/message/noticount"
        val messageWrite: String get() = "$server/api/message/write"

        val friendsInfo: String get() = "$server/api/friends/info"
        val friendsRequest: String get() = "$server/api/friends/request"
        val friendsRejectRequest: String get() = "$server/api/friends/reject_request"
        val friendsRequestList: String get() = "$server/api/friends/request_list"
        val friendsReceiveList: String get() = "$server/api/friends/receive_list"
        val friendsFacebookRequest: String get() = "$server/api/friends/facebook"
    }

    object SocialFriendWeb : Server {
        val message: String get() = "$server/message"
    }

    /**
     * A single chat endpoint resolved from ChatbotHexUrl.
     */
    object Chatbot : Server {
        val chat: String get() = "$server/chat/cs"
    }

    object UserEngagement : Server {
        val consumeCoupon: String get() = "$server/ci/coupon/coupon_use/submit"
    }

    /**
     * Its base comes from TimeZoneHexUrl, so the zone setting also chooses the address used for
     * the IP lookup.
     */
    object TimeZone : Server {
        val getCountryCodeByIp: String get() = "$server/public/api/getCountryCodeByIp"
    }

    object Terms : Server {
        /**
         * Returns the decoded base unchanged, with no path or trailing slash; WithHive below does
         * the same.
         */
        val deviceManagement: String get() = server
    }

    object WithHive : Server {
        val customerAsk: String get() = server
    }
}
