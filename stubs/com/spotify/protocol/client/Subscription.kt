// Stand-in for Spotify's App Remote SDK, which no registry serves.
package com.spotify.protocol.client

/**
 * A stream of events until it is cancelled or fails. An event that comes before the event callback
 * is set is handed to it when it is set.
 */
class Subscription<T> internal constructor(private val onCancel: (Subscription<T>) -> Unit) {
    fun interface EventCallback<T> {
        fun onEvent(data: T)
    }

    fun interface ErrorCallback {
        fun onError(throwable: Throwable)
    }

    private var eventCallback: EventCallback<T>? = null
    private var errorCallback: ErrorCallback? = null
    private var pending: T? = null
    private var ended = false

    fun setEventCallback(callback: EventCallback<T>): Subscription<T> = apply {
        eventCallback = callback
        pending?.let { deliver(it) }
    }

    fun setErrorCallback(callback: ErrorCallback): Subscription<T> = apply { errorCallback = callback }

    fun cancel() {
        ended = true
        onCancel(this)
    }

    internal fun deliver(event: T) {
        if (ended) return
        val callback = eventCallback
        pending = if (callback == null) event else null
        callback?.onEvent(event)
    }

    internal fun fail(throwable: Throwable) {
        if (ended) return
        ended = true
        errorCallback?.onError(throwable)
    }
}
