/*
 * Sends a profile request whose JSON body is signed and AES-encrypted, and decodes the matching
 * encrypted reply. toCoreRequest adds the CI fields to the body, stamps a timestamp in seconds,
 * signs the plain body with a SHA-256 hex digest and then swaps the body for Base64 ciphertext
 * under a key derived from that timestamp. ProfileApiResponse reverses these steps using the
 * reply's TIMESTAMP and SIGNATURE headers before it reads result_code and result_msg. toResponse
 * does nothing, so callers build ProfileApiResponse themselves.
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

class ProfileApi: ProtocolRequest() {

    class ProfileApiResponse(coreResponse: Response): ProtocolResponse(coreResponse) {
        /**
         * Stays -1 (failure) until result_code is parsed; isSuccess accepts any non-negative code,
         * so 0 counts as success.
         */
        var resultCode = -1
        var resultMsg = ""
        override fun isSuccess(): Boolean {
            return resultCode >= 0
        }

        init {
            try {
                if(coreResponse.isSuccess()) {
                    val timestamp = coreResponse.header.get("TIMESTAMP")
                    val signature = coreResponse.header.get("SIGNATURE")
                    // AES key: first 16 hex chars of the SHA-256 of the timestamp
                    val key = Crypto.sha256(timestamp?.toByteArray(Charsets.UTF_8))
                        ?.let { StringUtil.toHexString(it) }
                        ?.substring(0, 16)
                        ?.toByteArray(Charsets.UTF_8)
                    val decrypted = coreResponse.content?.let { StringUtil.toBase64Decode(it) }
                        ?.let {
                            // When decryption yields null, decrypted is null and the JSON reads
                            // below run on the content as received.
                            Crypto.decrypt(Crypto.CryptoType.AES128, key, it)?.let { decrypt ->
                            if(Crypto.sha256(decrypt)?.let { hash -> StringUtil.toHexString(hash) } == signature) {
                                String(decrypt, Charsets.UTF_8)
                            } else {
                                coreResponse.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                                null
                            }
                        }
                    }
                    if(decrypted != null) { setContentString(decrypted) }
                    // getInt throws when result_code is absent, and the catch below resets the
                    // code to -1; optString gives "" when result_msg is absent.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString())
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }

    internal override fun toCoreRequest(): Request {
        // The CI fields must be added before the body is hashed, because the signature covers the
        // final plain JSON.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        // Whole seconds, for example 12345678 ms becomes "12345"; the same string also seeds the
        // AES key below.
        val timestamp = (System.currentTimeMillis()/1000L).toString()
        coreRequest.header.put("TIMESTAMP", timestamp)
        // The signature is taken over the plain body before encryption; if hashing yields null, no
        // SIGNATURE header is set.
        Crypto.sha256(coreRequest.body)?.let { StringUtil.toHexString(it) }?.let { coreRequest.header.put("SIGNATURE", it) }
        coreRequest.header.put("ISCRYPT", "1")
        // AES key: first 16 hex chars of the SHA-256 of the timestamp
        val key = Crypto.sha256(timestamp.toByteArray(Charsets.UTF_8))
            ?.let { StringUtil.toHexString(it) }
            ?.substring(0, 16)
            ?.toByteArray(Charsets.UTF_8)
        // If the key or the cipher result is null, the body keeps the plain JSON bytes.
        Crypto.encrypt(Crypto.CryptoType.AES128, key, coreRequest.body)
            ?.let { StringUtil.toBase64Encode(it) }
            ?.let { coreRequest.body = it }
        // The parent builds the final request only after the body and headers are complete.
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {}

}
