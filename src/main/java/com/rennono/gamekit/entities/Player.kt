package com.rennono.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A player of the game's server, with the token that proves its login. */
data class Player(
    val playerId: String,
    val playerToken: String,
    val nickname: String = "",
    val shouldSetPassword: Boolean = false
) {
    /** The player as the JSON the server sends. */
    val serialized: String
        get() = buildJsonObject {
            put("player_id", playerId)
            put("token", playerToken)
            put("nickname", nickname)
            put("should_set_password", shouldSetPassword)
        }.toString()

    companion object {
        /** Reads a player from the server's JSON, as written by serialized. */
        fun fromJson(element: JsonElement): Player {
            val o = element.jsonObject
            return Player(
                o["player_id"]!!.jsonPrimitive.content,
                o["token"]!!.jsonPrimitive.content,
                o["nickname"]?.jsonPrimitive?.contentOrNull ?: "",
                o["should_set_password"]?.jsonPrimitive?.booleanOrNull ?: false
            )
        }
    }
}
