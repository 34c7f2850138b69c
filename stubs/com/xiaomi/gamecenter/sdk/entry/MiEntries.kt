// Stand-in for the Xiaomi game SDK's order and account entries (com.xiaomi.gamecenter.sdk.entry): see
// ../MiCommplatform.kt.
package com.xiaomi.gamecenter.sdk.entry

/** One order for miUniPay: the product, how many, and the game's own order id. */
class MiBuyInfo {
    var productCode: String = ""
    var count: Int = 1
    var cpOrderId: String = ""
}

/** The signed-in Xiaomi account. */
class MiAccountInfo(val uid: String)
