// Stand-in for Play services' tasks (com.google.android.gms.tasks; Google's Maven is not reachable): a task that
// is finished when made, with a result or an exception, and tells its listeners on the main thread, as Play
// services does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

class Task<TResult> private constructor(private val value: TResult?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isSuccessful: Boolean get() = exception == null

    /** The result; as in Play services, reading it from a failed task throws. */
    val result: TResult
        /**
         * Throws a plain RuntimeException, while Play services throws RuntimeExecutionException,
         * its subclass, around the cause.
         */
        @Suppress("UNCHECKED_CAST")
        get() = if (exception == null) value as TResult else throw RuntimeException(exception)

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    companion object {
        internal fun <T> done(value: T): Task<T> = Task(value, null)
        internal fun <T> failed(exception: Exception): Task<T> = Task(null, exception)
    }
}

object Tasks {
    @JvmStatic
    fun <T> forResult(value: T): Task<T> = Task.done(value)

    @JvmStatic
    fun <T> forException(exception: Exception): Task<T> = Task.failed(exception)
}
