/*
 * Pairs a call's outcome as a coarse legacy Int group with a detailed Code. Each Code entry
 * carries both its own number and the legacy group it falls under, so building a result from a
 * Code alone picks the group by itself. Success and failure are judged from errorCode only, never
 * from code.
 */
package com.galvivo

/**
 * The result every public call hands to the game: [errorCode] is one of the legacy Int constants below, [code] the
 * detailed [Code], [message] a text for the log.
 */
class ResultAPI(api: Int, val code: Code, message: String?) {
    /**
     * Taken as given. The primary constructor does not check it against code.api, so
     * ResultAPI(NETWORK, Code.SocialResponseFail, msg) has errorCode -4, though that Code's api is
     * RESPONSE_FAIL (-6).
     */
    val errorCode: Int = api
    /**
     * A null message becomes "", so message is never null and toString needs no null check.
     */
    val message: String = message ?: ""

    /** A success result. */
    constructor() : this(SUCCESS, Code.Success, "")

    /**
     * Same as the primary constructor with the message set to "".
     */
    constructor(api: Int, code: Code) : this(api, code, "")

    /**
     * Takes the legacy group from the code. For example, ResultAPI(Code.IAPV4PlayStorePending,
     * null) gets errorCode -13 (ITEM_PENDING) and message "".
     */
    constructor(code: Code, message: String?) : this(code.api, code, message)

    /**
     * The property and the isSuccess() function below would both compile to a JVM method
     * isSuccess(). Renaming the getter keeps them apart, so Java sees both isSuccessProperty() and
     * isSuccess().
     */
    @get:JvmName("isSuccessProperty")
    val isSuccess: Boolean get() = errorCode == SUCCESS

    /**
     * True for every errorCode but 0, including UNKNOWN (-100).
     */
    val isFailure: Boolean get() = !isSuccess

    fun isSuccess(): Boolean = isSuccess

    /**
     * Shows both of the code's numbers, for example "code: AuthV4InProgress(1100404)".
     */
    override fun toString(): String = "ResultAPI { errorCode: $errorCode, code: ${code.name}(${code.value}), message: $message }"

    /**
     * The value's leading digits group the codes by module, as the entries show: 1100xxx AuthV4,
     * 1200xxx IAP, 1300xxx IAPV4, 1400xxx Promotion, 1500xxx Push, 1600xxx Refund and 1700xxx
     * Social. api is the legacy group, and many codes share one group.
     */
    enum class Code(val value: Int, val api: Int) {
        Success(0, SUCCESS),
        /**
         * This is the only entry whose value is negative, and the only one in the UNKNOWN group.
         */
        CommonUnknown(-1, UNKNOWN),
        AuthV4ConflictPlayer(1100001, RESPONSE_FAIL),
        AuthV4ConflictPlayerHandlingFail(1100002, RESPONSE_FAIL),
        AuthV4GoogleLogout(1100101, CANCELED),
        AuthV4GoogleNeedSignIn(1100102, NEED_INITIALIZE),
        AuthV4GoogleNotSupported(1100103, NOT_SUPPORTED),
        AuthV4GoogleResponseFailShowAchievements(1100104, RESPONSE_FAIL),
        AuthV4GoogleResponseFailShowLeaderboards(1100105, RESPONSE_FAIL),
        AuthV4GoogleResponseFailUploadProfile(1100106, RESPONSE_FAIL),
        AuthV4InvalidProviderType(1100201, INVALID_PARAM),
        AuthV4InvalidResponseData(1100202, RESPONSE_FAIL),
        AuthV4LineCancel(1100301, CANCELED),
        AuthV4LineInvalidParam(1100302, INVALID_PARAM),
        AuthV4LineNetworkError(1100303, NETWORK),
        AuthV4LineResponseError(1100304, RESPONSE_FAIL),
        AuthV4NotSupportedAPI(1100401, NOT_SUPPORTED),
        AuthV4ProviderMissingKey(1100402, INVALID_PARAM),
        AuthV4NotInitialized(1100403, NEED_INITIALIZE),
        AuthV4InProgress(1100404, IN_PROGRESS),
        AuthV4NetworkError(1100405, NETWORK),
        AuthV4ResponseFail(1100406, RESPONSE_FAIL),
        AuthV4InvalidSession(1100407, INVALID_SESSION),
        AuthV4InvalidParam(1100408, INVALID_PARAM),
        AuthV4UserCanceled(1100409, CANCELED),
        IAPCancelPayment(1200001, CANCELED),
        IAPEmptyMarketURL(1200002, INVALID_PARAM),
        IAPEmptyProduct(1200003, INVALID_PARAM),
        IAPFailMarketInitialize(1200004, RESPONSE_FAIL),
        IAPFailPayment(1200005, RESPONSE_FAIL),
        IAPFailRestore(1200006, RESPONSE_FAIL),
        IAPInProgressMarketSelection(1200007, IN_PROGRESS),
        IAPInProgressPurchasing(1200008, IN_PROGRESS),
        IAPInProgressRestoring(1200009, IN_PROGRESS),
        IAPInvalidParamEmptyMarketPID(1200010, INVALID_PARAM),
        IAPMarketNotSupportedAPI(1200011, NOT_SUPPORTED),
        IAPNeedLogin(1200012, NEED_INITIALIZE),
        IAPNeedRestore(1200013, NEED_RESTORE),
        IAPNeedShopInitialize(1200014, NEED_INITIALIZE),
        IAPNotInitialize(1200015, NEED_INITIALIZE),
        IAPNotSelectedMarket(1200016, NEED_INITIALIZE),
        IAPNotSupportedMarket(1200017, NOT_SUPPORTED),
        IAPNothingToRestore(1200018, RESTORE_NOT_OWNED),
        IAPPlayStoreQueryInventoryFail(1200019, RESPONSE_FAIL),
        IAPPlayStoreSetupFail(1200020, RESPONSE_FAIL),
        IAPPurchaseParamJsonException(1200021, INVALID_PARAM),
        IAPV4CancelPayment(1300001, CANCELED),
        IAPV4EmptyParamMarketPID(1300002, INVALID_PARAM),
        IAPV4FailMarketConnect(1300003, RESPONSE_FAIL),
        IAPV4FailPayment(1300004, RESPONSE_FAIL),
        IAPV4FailToRestore(1300005, RESPONSE_FAIL),
        IAPV4InProgressPurchasing(1300006, IN_PROGRESS),
        IAPV4InProgressRestoring(1300007, IN_PROGRESS),
        IAPV4NeedRestore(1300008, NEED_RESTORE),
        IAPV4NeedSignIn(1300009, NEED_INITIALIZE),
        IAPV4NetworkError(1300010, NETWORK),
        IAPV4NotSupportedMarket(1300011, NOT_SUPPORTED),
        IAPV4NothingToRestore(1300012, RESTORE_NOT_OWNED),
        IAPV4PlayStoreFinishFail(1300013, RESPONSE_FAIL),
        IAPV4PlayStorePending(1300014, ITEM_PENDING),
        IAPV4PlayStoreQueryInventoryFail(1300015, RESPONSE_FAIL),
        IAPV4PlayStoreSetupFail(1300016, RESPONSE_FAIL),
        IAPV4ProductNotExist(1300017, INVALID_PARAM),
        IAPV4ProductNotExistInIAPServer(1300018, INVALID_PARAM),
        IAPV4ResponseError(1300019, RESPONSE_FAIL),
        IAPV4NeedMarketConnect(1300020, NEED_INITIALIZE),
        PromotionInvalidResponseData(1400001, RESPONSE_FAIL),
        /**
         * The age gate is reported as NOT_SUPPORTED, not as a parameter or server failure.
         */
        PushAgeGateUnder13(1500001, NOT_SUPPORTED),
        PushInvalidParamLocalPush(1500002, INVALID_PARAM),
        PushInvalidParamRemotePush(1500003, INVALID_PARAM),
        PushNotInitialized(1500004, NEED_INITIALIZE),
        RefundUser(1600001, RESPONSE_FAIL),
        SocialCancelConnect(1700001, CANCELED),
        SocialCancelDismissDialog(1700002, CANCELED),
        SocialCancelSharePhoto(1700003, CANCELED),
        SocialResponseFailConnect(1700004, RESPONSE_FAIL),
        SocialResponseFailDismissDialog(1700005, RESPONSE_FAIL),
        SocialResponseFailSharePhoto(1700006, RESPONSE_FAIL),
        SocialCancelPicture(1700007, CANCELED),
        SocialResponseFailPicture(1700008, RESPONSE_FAIL),
        SocialNotConnected(1700009, NEED_INITIALIZE),
        SocialResponseFail(1700010, RESPONSE_FAIL),
    }

    /**
     * 0 is success and every other constant is negative. isSuccess compares only with SUCCESS.
     */
    companion object {
        const val SUCCESS = 0
        const val INVALID_PARAM = -1
        const val NOT_SUPPORTED = -2
        const val IN_PROGRESS = -3
        const val NETWORK = -4
        const val NEED_INITIALIZE = -5
        const val RESPONSE_FAIL = -6
        const val TIMEOUT = -7
        const val CANCELED = -8
        const val INVALID_SESSION = -9
        const val NOT_OWNED = -10
        const val RESTORE_NOT_OWNED = -11
        const val NEED_RESTORE = -12
        const val ITEM_PENDING = -13
        const val UNKNOWN = -100
    }
}
