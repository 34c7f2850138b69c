package com.galvivo.iapv4.huawei

import java.security.SecureRandom

/** The request codes handed out so far: each store screen gets its own, so its answer is told apart. */
private val issuedRequestCodes = HashSet<Int>()
/**
 * One generator, used only while holding the set's lock.
 */
private val random = SecureRandom()

/** A request code (below 65500, fitting an Activity's 16 bits) not handed out before. */
private fun newRequestCode(): Int = synchronized(issuedRequestCodes) {
    var code: Int
    do {
        // Gives 0 to 65499. A code handed out before is drawn again, so no code is handed out
        // twice.
        code = random.nextInt(65500)
    } while (!issuedRequestCodes.add(code))
    code
}

/** The request code of the HUAWEI ID sign-in screen that makes the store usable. */
internal fun envReadyRequestCodeValue(): Int = newRequestCode()

/** The request code of the store's payment screen. */
internal fun purchaseRequestCodeValue(): Int = newRequestCode()
