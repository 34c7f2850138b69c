/*
 * Wraps android.util.Base64 and hex formatting. The one-argument encode and two-argument decode
 * let exceptions through, while the others answer null.
 */
package com.prilerex.hivecore

import android.util.Base64

object StringUtil {
    /**
     * Each byte gives two lowercase digits, so -1 becomes ff.
     */
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun toBase64Encode(bytes: ByteArray): ByteArray = Base64.encode(bytes, Base64.NO_WRAP)

    fun toBase64Encode(bytes: ByteArray, flag: Int): ByteArray? = try { Base64.encode(bytes, flag) } catch (e: Exception) { null }

    fun toBase64Decode(bytes: ByteArray): ByteArray? = try { Base64.decode(bytes, Base64.DEFAULT) } catch (e: Exception) { null }

    fun toBase64Decode(bytes: ByteArray, flag: Int): ByteArray = Base64.decode(bytes, flag)
}
