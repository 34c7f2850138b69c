/*
 * Keeps a string-to-string map in memory and saves it as a Java-serialized, AES256-encrypted file
 * in a "hive" folder under the app's files directory. The constructor loads the file once. After
 * that, get, set, remove and keys touch only the in-memory map under the instance lock, and
 * nothing reaches disk until write() is called. Both load and write derive the key the same way:
 * the SHA-256 hex of Platform.getAndroidId(), or of the fallback seed when that is null, cut to
 * its first 32 characters.
 */
package com.prilerex.hivecore

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * 암호화된 파일에 key-value 값을 저장하기 위한 class
 */
class Property(val fileName: String) {

    /**
     *  Constant
     */
    private val sId = "YOUR_FALLBACK_KEY_SEED"

    /**
     *  variables
     */
    private val parentFile: File = File(HiveCoreInitProvider.initContext.filesDir.path + "/hive")
    private val file: File = File(parentFile, fileName)
    /**
     * Starts empty and is replaced only by a successful load, so a missing or unreadable file
     * leaves an empty map.
     */
    private var map: MutableMap<String, String> = mutableMapOf()

    init {
        // Runs once per instance; any failure is caught and logged as a warning, never thrown to
        // the caller.
        load()
    }

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        try {
            // check property file directory
            if (!parentFile.exists()) parentFile.mkdirs()

            // check and create a property file
            if (!FileStorage.isExistFile(file)) {
                // A missing file is created empty, and the throw jumps straight to the catch, so a
                // first run logs a warning and keeps the empty map.
                file.createNewFile()
                throw FileNotFoundException("[$fileName] Property File not Found.")
            }

            // read bytes
            val read = FileStorage.read(file) ?: return

            // sha key
            val keyHex = Crypto.sha256((Platform.getAndroidId() ?: sId).toByteArray())?.let { StringUtil.toHexString(it) }
            // A SHA-256 hex digest has 64 characters; the range 0..31 keeps 32 of them, giving 32
            // key bytes. If sha256 returns null, keyBytes is null.
            val keyBytes = keyHex?.substring(0..31)?.toByteArray()

            // decrypt
            val dec = Crypto.decrypt(Crypto.CryptoType.AES256, keyBytes, read) ?: return

            // bytes to object & cast map
            ObjectInputStream(ByteArrayInputStream(dec)).use {
                it.readObject()?.let { stored ->
                    if (stored is MutableMap<*, *>) {
                        // Only the map type is checked, not its key and value types; a stored
                        // object that is not a map leaves map unchanged.
                        map = stored as MutableMap<String,String>
                        Logger.coreLog("[$fileName] Property init success : $map")
                    }
                }
            }

        } catch (e: Exception) {
            Logger.coreLog("[$fileName] Property init failed. $e", Logger.LogType.Warning)
        }
    }

    /**
     * 값 얻기
     */
    operator fun get(key: String): String? {
        synchronized(this@Property) {
            val value = map[key]
            Logger.coreLog("[$fileName] Property.get : $key, $value", Logger.LogType.Debug)
            return value
        }
    }

    /**
     * 값 얻기
     */
    @Synchronized operator fun get(key: String, defValue: String): String {
        // Calls the single-key get, which locks the same monitor again; JVM monitors are
        // reentrant, so this does not deadlock.
        val value = get(key) ?: defValue
        Logger.coreLog("[$fileName] Property.get(def) : $key, $value", Logger.LogType.Debug)
        return value
    }

    /**
     * get all keys
     */
    fun keys(): Set<String> {
        synchronized(this@Property) {
            // A copy taken under the lock, so later set() and remove() calls do not change it.
            return map.keys.toSet()
        }
    }

    /**
     * 값 넣기
     */
    operator fun set(key: String, value: String) {
        synchronized(this@Property) {
            map[key] = value
            Logger.coreLog("[$fileName] Property.set : $key, $value", Logger.LogType.Debug)
        }
    }

    /**
     * 키 제거
     *
     */
    fun remove(key: String) {
        synchronized(this@Property) {
            map.remove(key)
            Logger.coreLog("[$fileName] Property.remove : $key", Logger.LogType.Error)
        }
    }


    /**
     * write property data to file.
     */
    @Synchronized fun write(): Boolean {
        try {
            // sha key
            val keyHex = Crypto.sha256((Platform.getAndroidId() ?: sId).toByteArray())?.let { StringUtil.toHexString(it) }
            // Must stay identical to the derivation in load, or a written file cannot be decrypted
            // on the next load.
            val keyBytes = keyHex?.substring(0..31)?.toByteArray()

            // encrypt
            val encrypted = Crypto.encrypt(
                Crypto.CryptoType.AES256, keyBytes, ByteArrayOutputStream().use { out->
                    ObjectOutputStream(out).use { it.writeObject(map) }
                    // Taken after the ObjectOutputStream is closed, so all serialized bytes have
                    // been flushed into out.
                    out.toByteArray()
                }
            )

            // write encrypted data to file
            if (encrypted != null) {
                val complete = FileStorage.write(file, encrypted)
                if (!complete) {
                    Logger.coreLog("[$fileName] Property.write = $complete", Logger.LogType.Error)
                }
                return complete
            } else {
                Logger.coreLog("[$fileName] Property.write failed.", Logger.LogType.Error)
                return false
            }
        } catch (e: Exception) {
            Logger.coreLog("[$fileName] Property.write Exception. $e", Logger.LogType.Error)
            return false
        }
    }

    /**
     ** 삭제
     */
    fun delete(): Boolean {
        synchronized(this@Property) {
            // The map is cleared even when the file deletion fails, so the instance then behaves
            // as empty.
            map.clear()
            val deleted = FileStorage.delete(file)
            Logger.coreLog("[$fileName] Property.delete = $deleted", Logger.LogType.Error)
            return deleted
        }
    }
}
