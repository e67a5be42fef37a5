/*
 * Holds the character a player plays on one game server and writes it out as a JSON object string
 * with snake_case keys.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The game character the player plays, on one of the game's servers. */
class GameRole(
    val roleId: String,
    val roleName: String,
    val serverId: String,
    val serverName: String,
    val serverType: ServerType,
    val level: Int,
    val vip: Int,
    val crystal: Int
) {
    enum class ServerType { ALL, TEST, RELEASE }

    /**
     * Built anew on each read. Numbers go out as JSON numbers.
     */
    val serialized: String
        get() = buildJsonObject {
            put("role_id", roleId)
            put("role_name", roleName)
            put("server_id", serverId)
            put("server_name", serverName)
            // The type is sent by its enum name, for example "RELEASE".
            put("server_type", serverType.name)
            put("level", level)
            put("vip", vip)
            put("crystal", crystal)
        }.toString()
}
