/*
 * Routes the SDK's log lines to logcat and to registered listeners. Every public method funnels
 * into log, which prints only when the switch handed to it is on and then notifies a snapshot of
 * the listeners regardless. The general and protocol methods follow logEnable, and core lines
 * follow coreLogEnable. Listener changes and the snapshot share the object's lock.
 */
package com.prilerex.hivecore

import android.util.Log

/**
 * The core's log: writes to logcat while logging is on and hands every line to the listeners, whatever the switch.
 */
object Logger {
    private const val TAG = "HIVE"
    private const val CORE_TAG = "HIVE_CORE"
    private const val PROTOCOL_TAG = "HIVE_PROTOCOL"

    enum class LogType { Verbose, Debug, Info, Warning, Error }

    interface OnLoggerListener {
        fun onLogEvent(type: LogType, tag: String, message: String)
    }

    private var logEnable = false
    private var coreLogEnable = false
    private val listeners = mutableListOf<OnLoggerListener>()

    fun getLogEnable(): Boolean = logEnable
    fun setLogEnable(enable: Boolean) { logEnable = enable }
    fun setCoreLogEnable(enable: Boolean) { coreLogEnable = enable }

    @Synchronized
    fun addListener(listener: OnLoggerListener) {
        // Duplicates are skipped by equality, so adding the same listener twice still gives one
        // callback per line.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @Synchronized
    fun removeListener(listener: OnLoggerListener?) {
        listeners.remove(listener)
    }

    fun v(msg: String) = v(TAG, msg)
    fun d(msg: String) = d(TAG, msg)
    fun i(msg: String) = i(TAG, msg)
    fun w(msg: String) = w(TAG, msg)
    fun e(msg: String) = e(TAG, msg)
    fun v(tag: String, msg: String) = log(LogType.Verbose, tag, msg, logEnable)
    fun d(tag: String, msg: String) = log(LogType.Debug, tag, msg, logEnable)
    fun i(tag: String, msg: String) = log(LogType.Info, tag, msg, logEnable)
    fun w(tag: String, msg: String) = log(LogType.Warning, tag, msg, logEnable)
    fun e(tag: String, msg: String) = log(LogType.Error, tag, msg, logEnable)

    /**
     * Core lines follow coreLogEnable rather than logEnable, so they can be printed on their own.
     */
    fun coreLog(msg: String, type: LogType = LogType.Debug) = log(type, CORE_TAG, msg, coreLogEnable)

    fun protocolLog(msg: String, type: LogType = LogType.Debug) = log(type, PROTOCOL_TAG, msg, logEnable)

    private fun log(type: LogType, tag: String, msg: String, print: Boolean) {
        if (print) {
            when (type) {
                LogType.Verbose -> Log.v(tag, msg)
                LogType.Debug -> Log.d(tag, msg)
                LogType.Info -> Log.i(tag, msg)
                LogType.Warning -> Log.w(tag, msg)
                LogType.Error -> Log.e(tag, msg)
            }
        }
        // Copying under the lock lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException, and the callbacks themselves run outside the
        // lock.
        val targets = synchronized(this) { listeners.toList() }
        targets.forEach { it.onLogEvent(type, tag, msg) }
    }
}
