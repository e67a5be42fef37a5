/*
 * Builds a light color theme from strings in the form #RRGGBB. The no-argument constructor passes
 * six fixed colors to the Color base and leaves the overridden properties at their defaults. The
 * JSON constructor runs that one first and then replaces each overridden property with the
 * matching value from the element, checking that the key exists before reading it.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LightColor : Color {

    /**
     * These defaults repeat the JSON fallbacks below, so a theme built without JSON matches one
     * built from an object that has none of the keys.
     */
    override var backgroundColor: String = "#F6F6F6"
    override var contentBackgroundColor: String = "#FEFEFE"
    override var highlightBackgroundColor: String = "#E9E9E9"
    override var titleColor: String = "#111111"
    override var textButtonTitleColor: String = "#177DDC"
    override var buttonBackgroundColor: String = "#177DDC"
    override var buttonHighlightBackgroundColor: String = "#1788EE"

    /**
     * These six values go only to the base class, and the JSON constructor never replaces them.
     */
    constructor() : super(
        "#111111",
        "#FFFFFF",
        "#555555",
        "#D9D9D9",
        "#177DDC",
        "#E9E9E9"
    )

    // Missing, non-string or blank values fall back to the light theme defaults.
    constructor(element: JsonElement) : this() {
        val background = if (element.contains("background_color")) element.jsonObject["background_color"]?.jsonPrimitive?.contentOrNull else null
        backgroundColor = trimBlank(background) ?: "#F6F6F6"

        val contentBackground = if (element.contains("background_color_of_content")) element.jsonObject["background_color_of_content"]?.jsonPrimitive?.contentOrNull else null
        contentBackgroundColor = trimBlank(contentBackground) ?: "#FEFEFE"

        val highlightBackground = if (element.contains("highlight_background_color")) element.jsonObject["highlight_background_color"]?.jsonPrimitive?.contentOrNull else null
        highlightBackgroundColor = trimBlank(highlightBackground) ?: "#E9E9E9"

        val title = if (element.contains("title_1")) element.jsonObject["title_1"]?.jsonPrimitive?.contentOrNull else null
        titleColor = trimBlank(title) ?: "#111111"

        val textButtonTitle = if (element.contains("color_of_button")) element.jsonObject["color_of_button"]?.jsonPrimitive?.contentOrNull else null
        textButtonTitleColor = trimBlank(textButtonTitle) ?: "#177DDC"

        val buttonBackground = if (element.contains("color_of_button")) element.jsonObject["color_of_button"]?.jsonPrimitive?.contentOrNull else null
        buttonBackgroundColor = trimBlank(buttonBackground) ?: "#177DDC"

        // The key color_of_button feeds this color and the two before it. A value of #FF0000
        // therefore sets the text-button title, button background and button highlight all to
        // #FF0000. The value #1788EE is used only when that key is missing or blank.
        val buttonHighlightBackground = if (element.contains("color_of_button")) element.jsonObject["color_of_button"]?.jsonPrimitive?.contentOrNull else null
        buttonHighlightBackgroundColor = trimBlank(buttonHighlightBackground) ?: "#1788EE"
    }


}
