package com.prilerex.hivecore

import java.io.File

/** Whole-file reads and writes; each answers false or null instead of throwing. */
object FileStorage {
    /**
     * False for a directory.
     */
    fun isExistFile(file: File): Boolean = file.isFile

    fun read(file: File): ByteArray? = try { file.readBytes() } catch (e: Exception) { null }

    fun write(file: File, data: ByteArray): Boolean = try {
        // If mkdirs fails, writeBytes throws and the write answers false.
        file.parentFile?.mkdirs()
        file.writeBytes(data)
        true
    } catch (e: Exception) {
        Logger.coreLog("FileStorage.write ${file.name} failed. $e", Logger.LogType.Error)
        false
    }

    /**
     * A file that is already gone counts as deleted.
     */
    fun delete(file: File): Boolean = !file.exists() || file.delete()
}
