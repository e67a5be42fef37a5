package com.rennono.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A colour palette of the kit's screens, as #RRGGBB strings. The constructor takes the six base
 * colours; the subclasses override the seven themed ones.
 */
abstract class Color(
    val textColor: String,
    val inputBackgroundColor: String,
    val placeholderColor: String,
    val borderColor: String,
    val linkColor: String,
    val dividerColor: String
) {
    abstract var backgroundColor: String
    abstract var contentBackgroundColor: String
    abstract var highlightBackgroundColor: String
    abstract var titleColor: String
    abstract var textButtonTitleColor: String
    abstract var buttonBackgroundColor: String
    abstract var buttonHighlightBackgroundColor: String
}

/** The themes a remote config can give; value is the theme's key in the JSON. */
enum class Theme(val value: String) {
    LIGHT("light"),
    DARK("dark")
}

/** Whether this element is a JSON object that has the key. */
fun JsonElement.contains(key: String): Boolean = this is JsonObject && this.containsKey(key)

/** The text, or null when it is null or blank. */
fun trimBlank(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }
