package com.rennono.gamekit.android.converjava

/** A listener of kit events, for Java callers. */
fun interface Listener<T> {
    fun onCallback(t: T)
}

/** The outcome of a kit call, for Java callers: onSuccess or onFailure, then eventually. */
interface OasisCallback<T> {
    fun onSuccess(t: T)
    fun onFailure(throwable: Throwable)
    fun eventually()
}
