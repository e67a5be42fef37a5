package com.rennono.gamekit.utils

import com.rennono.gamekit.logging.merror

/**
 * Something that settles once. A promise built with a Waitable hands its outcome to its callbacks
 * only after that Waitable has settled too.
 */
interface Waitable {
    fun whenSettled(block: () -> Unit)
}

interface PromiseInterface<T> : Waitable {
    enum class PromiseState { PENDING, FULFILLED, REJECTED }

    /** Runs with the value once fulfilled. */
    fun then(onFulfilled: (T) -> Unit): PromiseInterface<T>

    /** Runs with the value and this promise once fulfilled. */
    fun then(onFulfilled: (T, PromiseInterface<T>) -> Unit): PromiseInterface<T>

    /** Runs with the reason once rejected. */
    fun otherwise(onRejected: (Throwable) -> Unit): PromiseInterface<T>

    /** Runs with the reason and this promise once rejected. */
    fun otherwise(onRejected: (Throwable, PromiseInterface<T>) -> Unit): PromiseInterface<T>

    /** Runs once settled, either way. */
    fun eventually(block: () -> Unit): PromiseInterface<T>
}

/**
 * A promise settled once by resolve or reject; later calls are ignored. Callbacks added after it
 * settled run at once, in the order they were added.
 */
open class Promise<T>(private val waitFor: Waitable? = null) : PromiseInterface<T> {

    @get:JvmName("currentState")
    var state: PromiseInterface.PromiseState = PromiseInterface.PromiseState.PENDING
        private set

    private var value: T? = null
    private var reason: Throwable? = null
    private var handedOn = false
    private val callbacks = ArrayList<() -> Unit>()

    fun getState(): PromiseInterface.PromiseState = state

    open fun resolve(it: T) {
        if (state != PromiseInterface.PromiseState.PENDING) return
        value = it
        state = PromiseInterface.PromiseState.FULFILLED
        handOn()
    }

    open fun reject(reason: Throwable) {
        if (state != PromiseInterface.PromiseState.PENDING) return
        this.reason = reason
        state = PromiseInterface.PromiseState.REJECTED
        handOn()
    }

    private fun handOn() {
        val run = {
            handedOn = true
            val pending = ArrayList(callbacks)
            callbacks.clear()
            pending.forEach { safely(it) }
        }
        waitFor?.whenSettled(run) ?: run()
    }

    private fun safely(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            merror("promise callback failed: $e")
            e.printStackTrace()
        }
    }

    private fun add(block: () -> Unit): PromiseInterface<T> {
        if (handedOn) safely(block) else callbacks.add(block)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun then(onFulfilled: (T) -> Unit): PromiseInterface<T> =
        add { if (state == PromiseInterface.PromiseState.FULFILLED) onFulfilled(value as T) }

    @Suppress("UNCHECKED_CAST")
    override fun then(onFulfilled: (T, PromiseInterface<T>) -> Unit): PromiseInterface<T> =
        add { if (state == PromiseInterface.PromiseState.FULFILLED) onFulfilled(value as T, this) }

    override fun otherwise(onRejected: (Throwable) -> Unit): PromiseInterface<T> =
        add { reason?.let(onRejected) }

    override fun otherwise(onRejected: (Throwable, PromiseInterface<T>) -> Unit): PromiseInterface<T> =
        add { reason?.let { onRejected(it, this) } }

    override fun eventually(block: () -> Unit): PromiseInterface<T> = add(block)

    override fun whenSettled(block: () -> Unit) {
        add(block)
    }

    companion object {
        fun <T> rejectedPromise(reason: Throwable): Promise<T> = Promise<T>().also { it.reject(reason) }
    }
}
