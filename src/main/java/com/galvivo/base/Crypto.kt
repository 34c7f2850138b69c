/*
 * Provides AES-128 helpers that produce and read Base64 text, a hex hashing helper, and RSA
 * public-key encryption for PEM-formatted keys. The AES overloads narrow step by step from String
 * to ByteArray, and all of them end in the ByteArray-key variant, which hashes the key and keeps
 * 16 hex characters as the cipher key. Encryption and decryption must use the same hash type and
 * key string, or the derived keys differ. The AES paths catch every exception and return null or
 * an empty string. The RSA path lets its exceptions reach the caller.
 */
package com.galvivo.base

import android.util.Base64
import com.prilerex.hivecore.StringUtil
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object Crypto {
    /**
     * AES128 암호화
     * 입력 캐릭터셋 : utf8
     * 출력 형태 : base64
     */
    fun encryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, plainText: String): String {
        // The plaintext is encoded as UTF-8 and the result is Base64 with CRLF line breaks. A null
        // result from the byte variant becomes an empty string, so callers cannot tell a failure
        // apart from empty output by its type.
        val crypto = encryptAES(cryptoHashType, cryptoKey, plainText.toByteArray(Charsets.UTF_8), Base64.CRLF)
        return if (crypto == null) { "" } else { String(crypto, Charsets.UTF_8) }
    }
    fun encryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, plainText: ByteArray, base64Flag: Int): ByteArray? {
        return encryptAES(cryptoHashType, cryptoKey.toByteArray(Charsets.UTF_8), plainText, base64Flag)
    }
    fun encryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: ByteArray, plainText: ByteArray, base64Flag: Int): ByteArray? {
        try {
            // The key is the hash rendered as hex, cut to its first 16 characters, whose UTF-8
            // bytes give exactly 16 bytes for AES-128. For example, a 32-character MD5 hex string
            // yields 16 key bytes. An empty hash makes substring throw, and the catch below turns
            // that into null.
            var key = createHash(cryptoHashType, cryptoKey)
            key = key.substring(0, 16)
            val encrypted = com.prilerex.hivecore.Crypto.encrypt(com.prilerex.hivecore.Crypto.CryptoType.AES128, key.toByteArray(Charsets.UTF_8), plainText)
            // A null cipher result stays null. Otherwise the bytes are Base64-encoded with the
            // caller's flag.
            return encrypted?.let{ StringUtil.toBase64Encode(it, base64Flag) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * AES128 복호화
     * 입력 형태 : base64
     * 출력 캐릭터셋 : utf8
     */
    fun decryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, cipherText: String): String {
        val crypto = decryptAES(cryptoHashType, cryptoKey, cipherText.toByteArray(Charsets.UTF_8))
        return if (crypto == null) { "" } else { String(crypto, Charsets.UTF_8) }
    }
    fun decryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, cipherText: ByteArray): ByteArray? {
        return decryptAES(cryptoHashType, cryptoKey.toByteArray(Charsets.UTF_8), cipherText)
    }
    fun decryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: ByteArray, cipherText: ByteArray): ByteArray? {
        try {
            val hashedKey = createHash(cryptoHashType, cryptoKey)
            // Mirrors the encryption key derivation. The input is Base64-decoded with the CRLF
            // flag before decryption, and any failure in decoding or decryption returns null.
            return com.prilerex.hivecore.Crypto.decrypt(com.prilerex.hivecore.Crypto.CryptoType.AES128, hashedKey.substring(0, 16).toByteArray(Charsets.UTF_8),
                    StringUtil.toBase64Decode(cipherText, Base64.CRLF)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 데이터를 지정된 해쉬값의 16진수 문자열로 변환
     */
    fun createHash(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, data: ByteArray): String {
        // The hash type's value selects the algorithm. If the hash comes back null, the result is
        // an empty string rather than null.
        return com.prilerex.hivecore.Crypto.createHash(cryptoHashType.value, data)?.let { StringUtil.toHexString(it) } ?: ""
    }

    /**
     * Throws instead of catching. With PKCS#1 v1.5 padding, the UTF-8 data must fit in the key
     * size minus 11 bytes, for example 245 bytes for a 2048-bit key. Longer input fails in
     * doFinal.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class,
            BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun encryptRSA(data: String, key: String): String {
        val publicKey: PublicKey = key.toRsaPublicKey()

        val cipher: Cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val encryptedBytes: ByteArray = cipher.doFinal(data.toByteArray(Charset.forName("UTF-8")))
        // NO_WRAP keeps the Base64 output on one line with no line breaks.
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    }

    /**
     * Expects a Base64-encoded X.509 SubjectPublicKeyInfo, optionally wrapped in PEM header and
     * footer lines, which getOnlyKey removes before decoding.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun String.toRsaPublicKey(): PublicKey {
        val publicKey = getOnlyKey(this)

        val keyBytes = Base64.decode(publicKey, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec)
    }

    fun getOnlyKey(key: String): String {
        // The header and footer contain no regex metacharacters outside a class, so they match
        // literally. After that, newlines are removed and the ends are trimmed.
        val strReplacePublic = key.replace("-----BEGIN PUBLIC KEY-----".toRegex(), "")
        val strReplaceEnd = strReplacePublic.replace("-----END PUBLIC KEY-----".toRegex(), "")
        val finalKey = strReplaceEnd.replace("\n", "")
        return finalKey.trim()
    }

}
