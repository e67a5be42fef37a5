package com.rennono.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** How strong a new password must be. */
enum class PasswordLevel {
    /** 6 to 20 characters. */
    LOW,
    /** 8 to 20 characters, with a letter and a digit. */
    MEDIUM,
    /** 8 to 20 characters, with a lower-case letter, an upper-case letter and a digit. */
    HIGH
}

/** The key's text, or null when it is missing or null. */
fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

class ThemeColor(val light: String, val dark: String)
class ThemeItem(val textColor: ThemeColor)
class GameTheme(val textButton: ThemeItem)

/**
 * The kit's settings that the game's server hands out: which platforms the screens show, which
 * one they recommend, how email registration and the terms work, and the theme.
 */
class RemoteConfig(
    val platforms: List<RevealedPlatform>,
    val recommendLoginPlatform: RevealedPlatform?,
    val emailRegistrationVerifyAllowed: Boolean,
    val licenceShowConfig: LicenceShowConfig,
    val passwordLevel: PasswordLevel?,
    val gameTheme: GameTheme
) {
    companion object {
        /** Reads the config from the server's JSON; missing keys take the plainest choice. */
        fun fromJson(element: JsonElement): RemoteConfig {
            val o = element.jsonObject
            val theme = o["theme"]?.jsonObject ?: JsonObject(emptyMap())
            return RemoteConfig(
                platforms = o["platforms"]?.jsonArray?.mapNotNull { RevealedPlatform.of(it.jsonPrimitive.content) } ?: emptyList(),
                recommendLoginPlatform = o.text("recommend_login_platform")?.let { RevealedPlatform.of(it) },
                emailRegistrationVerifyAllowed = o["email_registration_verify_allowed"]?.jsonPrimitive?.booleanOrNull ?: false,
                licenceShowConfig = LicenceShowConfig(
                    o.text("licence_show_type")?.let { LicenceShowType.valueOf(it.uppercase()) } ?: LicenceShowType.MERGE
                ),
                passwordLevel = o.text("password_level")?.let { PasswordLevel.valueOf(it.uppercase()) },
                gameTheme = GameTheme(ThemeItem(ThemeColor(
                    GameThemeBase(theme, Theme.LIGHT).display.textButtonTitleColor,
                    GameThemeBase(theme, Theme.DARK).display.textButtonTitleColor
                )))
            )
        }
    }
}

/** The app as the kit reports it to its server and its web pages. */
class ClientInfo(
    val packageName: String?,
    val versionName: String,
    val versionCode: Int,
    val channel: String,
    val language: String
) {
    val serialized: String
        get() = buildJsonObject {
            put("package_name", JsonPrimitive(packageName))
            put("version_name", JsonPrimitive(versionName))
            put("version_code", JsonPrimitive(versionCode))
            put("channel", JsonPrimitive(channel))
            put("language", JsonPrimitive(language))
        }.toString()
}
