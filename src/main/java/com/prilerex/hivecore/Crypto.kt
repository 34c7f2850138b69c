/*
 * Every helper answers null instead of throwing, after logging the failure through Logger.coreLog.
 * Both AES directions share one private routine that checks the key, builds the cipher and runs
 * doFinal once on the whole input. RSA is handed to com.galvivo.base.Crypto.
 */
package com.prilerex.hivecore

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hashes and AES ciphers for the core's stores and protocols. AES runs in CBC with PKCS5 padding and an IV of zeros;
 * the key length picks AES-128 or AES-256.
 */
object Crypto {
    enum class CryptoType(val keyLength: Int) { AES128(16), AES256(32) }

    enum class HashType(val value: String) { MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256") }

    /**
     * Null data gives null without hashing.
     */
    fun sha256(data: ByteArray?): ByteArray? = data?.let { createHash(HashType.SHA256.value, it) }

    /**
     * An unknown algorithm name makes getInstance throw; the exception is caught and null is
     * returned.
     */
    fun createHash(algorithm: String, data: ByteArray): ByteArray? = try {
        MessageDigest.getInstance(algorithm).digest(data)
    } catch (e: Exception) {
        Logger.coreLog("createHash($algorithm) failed. $e", Logger.LogType.Error)
        null
    }

    fun encrypt(type: CryptoType, key: ByteArray?, data: ByteArray): ByteArray? = aes(Cipher.ENCRYPT_MODE, type, key, data)

    fun decrypt(type: CryptoType, key: ByteArray?, data: ByteArray): ByteArray? = aes(Cipher.DECRYPT_MODE, type, key, data)

    private fun aes(mode: Int, type: CryptoType, key: ByteArray?, data: ByteArray): ByteArray? {
        // A key shorter than the type's length gives null; a longer one is cut by copyOf, so a
        // 40-byte key with AES256 uses bytes 0 to 31.
        if (key == null || key.size < type.keyLength) return null
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The IV is 16 zero bytes in both directions, so decryption matches encryption only
            // with the same key.
            cipher.init(mode, SecretKeySpec(key.copyOf(type.keyLength), "AES"), IvParameterSpec(ByteArray(16)))
            // A wrong key or bad padding during decryption throws here, and the catch turns it
            // into null.
            cipher.doFinal(data)
        } catch (e: Exception) {
            Logger.coreLog("AES ${if (mode == Cipher.ENCRYPT_MODE) "encrypt" else "decrypt"} failed. $e", Logger.LogType.Error)
            null
        }
    }

    fun encryptRSA(data: String, publicKeyPem: String): String = com.galvivo.base.Crypto.encryptRSA(data, publicKeyPem)
}
