/*
 * Runs one asynchronous request at a time and reports its progress to registered listeners.
 * `request` marks the pump as loading and starts a coroutine in `MainScope`. The coroutine runs
 * `execute` on the IO dispatcher, then returns to the main dispatcher to report either an error or
 * data. The fields `job`, `isLoading` and `isDestroyed` are shared by every entry point. After
 * `onDestroy`, attach, invalidate and UI-lifecycle calls throw, and notifications are only logged.
 */
package org.tellevik.framework.data.pump

import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import travel.opas.client.util.Log

/** An abstract implementation of a [IPump] interface using Kotlin coroutines. */
abstract class ACoroutinePump<D, R, E>(
    canisterLogTag: String,
    parentLogTag: String
) : IPump<D, E>, CoroutineScope by MainScope() {

    companion object {
        private val LOG_TAG = APump::class.java.simpleName
    }

    /**
     * Copy-on-write iteration lets a listener attach or detach from inside a callback without
     * disturbing the notification loop. Null entries may be stored and are skipped by the `?.`
     * calls.
     */
    private val listeners = CopyOnWriteArraySet<IPumpListener<D, E>?>()

    var isDestroyed = false
        private set

    /**
     * Holds the last loading state that was sent, so it can be replayed to listeners that attach
     * later.
     */
    private var isLoading = false

    private val logTag: String = "[owner=$parentLogTag, canister tag=$canisterLogTag]"

    protected var context: Context? = null
        private set

    private var isUiStopped: Boolean = true

    /**
     * Non-null exactly while a request is in flight, and `isRequestInProgress` reads nothing else.
     */
    private var job: Job? = null

    override fun attachContext(context: Context?) {
        this.context = context
    }

    override fun attachListener(listener: IPumpListener<D, E>?) {
        ensureNotDestroyed("attachListener")
        listeners.add(listener)
        // A new listener immediately receives the current loading state, with null args.
        listener?.onPumpLoading(this, isLoading, null)
    }

    override fun invalidate(args: Bundle?) {
        ensureNotDestroyed("invalidate")
    }

    override fun onUiStart() {
        ensureNotDestroyed("onUiStart")
        isUiStopped = false
    }

    override fun detachListener(listener: IPumpListener<D, E>?) {
        listeners.remove(listener)
    }

    override fun isRequestInProgress(): Boolean = (job != null)

    override fun onUiStop() {
        ensureNotDestroyed("onUiStop")
        isUiStopped = true
    }

    override fun request(args: Bundle?) {
        // A call made while a job is running is ignored, and its args are dropped rather than
        // queued.
        if (job == null) {
            notifyOnLoading(true, args)
            job = launch {
                // Only `execute` leaves the main thread. Everything after it resumes on
                // `MainScope`'s main dispatcher.
                val result = withContext(Dispatchers.IO) { execute(args) }
                notifyOnLoading(false, args)
                // An error takes precedence, and `extractData` is not called when `extractError`
                // returns non-null. If both return null, listeners only see loading=false.
                extractError(result)?.let {
                    notifyOnError(it, args)
                } ?: extractData(result, args)?.let {
                    notifyOnUpdate(it, args)
                }
                job = null
            }
        }
    }

    override fun cancelRequest() {
        job?.let {
            it.cancel()
            // Cancellation reports loading=false with null args, because the coroutine that would
            // have sent it no longer finishes.
            notifyOnLoading(false, null)
        }
        job = null
    }

    override fun detachContext() {
        context = null
    }

    override fun onDestroy() {
        // Cancelling before setting `isDestroyed` lets the final loading=false notification get
        // through, since notifications are dropped once destroyed.
        if (isRequestInProgress()) {
            cancelRequest()
        }
        isDestroyed = true
    }

    protected fun ensureNotDestroyed(operation: String) {
        if (isDestroyed) throw IllegalStateException("$operation operation on a destroyed instance")
    }

    protected fun notifyOnLoading(isLoading: Boolean, args: Bundle?) {
        // After destruction, notifications are not delivered, and `isLoading` is not updated.
        if (!isDestroyed) {
            debugLog(LOG_TAG, "Notify on loading, loading=$isLoading")
            this.isLoading = isLoading // saving state
            listeners.forEach { it?.onPumpLoading(this, isLoading, args) }
        } else
            warningLog(LOG_TAG, "Notify on loading failed, the instance is destroyed")
    }

    protected fun notifyOnError(error: E, args: Bundle?) {
        if (!isDestroyed) {
            debugLog(LOG_TAG, "Notify on error")
            listeners.forEach { it?.onPumpError(this, error, args) }
        } else
            warningLog(LOG_TAG, "Notify on error, the instance is destroyed")
    }

    protected fun notifyOnUpdate(data: D, args: Bundle?) {
        if (!isDestroyed) {
            debugLog(LOG_TAG, "Notify on data update")
            listeners.forEach { it?.onPumpUpdate(this, data, args) }
        } else
            warningLog(LOG_TAG, "Notify on update, the instance is destroyed")
    }

    protected fun debugLog(tag: String, message: String) {
        Log.d(tag, "%s %s", logTag, message)
    }

    protected fun warningLog(tag: String, message: String) {
        Log.w(tag, "%s %s", logTag, message)
    }

    /**
     * Runs on `Dispatchers.IO`, so implementations must not touch views.
     */
    protected abstract suspend fun execute(args: Bundle?): R

    protected abstract fun extractError(result: R?): E?

    protected abstract fun extractData(result: R?, args: Bundle?): D?
}
