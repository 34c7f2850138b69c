/*
 * The shared context is a lateinit static, so reading it before onCreate or setInitContext has set
 * it throws UninitializedPropertyAccessException. setInitContext lets other code put a context in
 * directly.
 */
package com.prilerex.hivecore

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Android creates the provider at process start, before any Activity: it keeps the application context for the core.
 * It serves no data.
 */
open class HiveCoreInitProvider : ContentProvider() {
    companion object {
        /**
         * These JVM names make Java see initContext() and initContext(Context), which leaves
         * getInitContext and setInitContext free for the explicit functions.
         */
        @get:JvmName("initContext")
        @set:JvmName("initContext")
        lateinit var initContext: Context

        fun getInitContext(): Context = initContext

        fun setInitContext(context: Context) {
            initContext = context
        }
    }

    override fun onCreate(): Boolean {
        // Prefers the application context over the provider's own; when context is null, nothing
        // is set.
        context?.let { initContext = it.applicationContext ?: it }
        return true
    }

    /**
     * Every data call answers null or zero: no rows, no type, nothing inserted, deleted or
     * updated.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
