package com.rennono.gamekit.manager

import com.rennono.gamekit.events.EventEmitter

/** Carries a rejection reason of a server request to whoever listens. */
class ReasonEvent(val reason: Throwable)

/** Every reason a server request was rejected with is posted here. */
object ReasonListener {
    val event = EventEmitter<ReasonEvent>()
}
