// Stand-in for HMS Core's Task (com.huawei.hmf.tasks.Task), which is not served here: the result of an
// asynchronous call, succeeded or failed once; its listeners are called on the main thread, also those added after
// it ended.
package com.huawei.hmf.tasks

import android.os.Handler
import android.os.Looper

/**
 * Unlike HMS's Task, this one has no getResult, so callers get a result only through success
 * listeners.
 */
class Task<TResult> internal constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val successListeners = mutableListOf<OnSuccessListener<in TResult>>()
    private val failureListeners = mutableListOf<OnFailureListener>()
    private var done = false
    private var value: TResult? = null
    private var error: Exception? = null

    val isComplete: Boolean @Synchronized get() = done
    val isSuccessful: Boolean @Synchronized get() = done && error == null
    val exception: Exception? @Synchronized get() = error

    @Synchronized
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> = apply {
        @Suppress("UNCHECKED_CAST")
        when {
            !done -> successListeners.add(listener)
            error == null -> post { listener.onSuccess(value as TResult) }
        }
    }

    @Synchronized
    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = apply {
        if (!done) failureListeners.add(listener) else error?.let { e -> post { listener.onFailure(e) } }
    }

    private fun post(block: () -> Unit) {
        main.post(block)
    }

    /** Ends the task with [result]. */
    @Synchronized
    internal fun succeed(result: TResult) {
        if (done) return
        done = true
        value = result
        successListeners.forEach { l -> post { l.onSuccess(result) } }
        successListeners.clear()
        failureListeners.clear()
    }

    /** Ends the task with [e]. */
    @Synchronized
    internal fun fail(e: Exception) {
        if (done) return
        done = true
        error = e
        failureListeners.forEach { l -> post { l.onFailure(e) } }
        successListeners.clear()
        failureListeners.clear()
    }

    companion object {
        internal fun <T> succeeded(result: T) = Task<T>().apply { succeed(result) }
        internal fun <T> failed(e: Exception) = Task<T>().apply { fail(e) }
    }
}
