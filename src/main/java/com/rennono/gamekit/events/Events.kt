package com.rennono.gamekit.events

import com.rennono.gamekit.android.converjava.Listener
import com.rennono.gamekit.entities.Player

/** Hands each event to its listeners, in the order they were added. */
class EventEmitter<E> {
    private val listeners = ArrayList<Listener<E>>()

    fun addListener(listener: Listener<E>) {
        listeners.add(listener)
    }

    fun post(event: E) = notify(event)

    fun notify(event: E) {
        ArrayList(listeners).forEach { it.onCallback(event) }
    }
}

/** A player was connected to a new platform account. */
class PlayerConnectedEvent(val player: Player)

/** The current player changed to another one inside the kit. */
class PlayerSwitchedEvent(val oldPlayer: Player?, val newPlayer: Player)

/** The kit's events that reach the game while it runs. */
class BackgroundEvents {
    val playerConnected = EventEmitter<PlayerConnectedEvent>()
    val playerSwitched = EventEmitter<PlayerSwitchedEvent>()

    fun addPlayerConnectedListener(listener: Listener<PlayerConnectedEvent>) = playerConnected.addListener(listener)

    fun addPlayerSwitchedListener(listener: Listener<PlayerSwitchedEvent>) = playerSwitched.addListener(listener)
}
