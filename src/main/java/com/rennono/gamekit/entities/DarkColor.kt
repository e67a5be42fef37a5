/*
 * Builds a dark color scheme from Color, overriding seven color properties with dark defaults. The
 * no-argument constructor keeps those defaults, while the JSON constructor first runs it and then
 * overwrites each property in turn from a key in the element.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * These six strings go to Color's constructor, and the overriding properties below are initialized
 * after it has run.
 */
class DarkColor() : Color("#FFFFFF", "#FFFFFF", "#CCCCCC", "#303030", "#1765AD", "#303030") {

    override var backgroundColor: String = "#111111"
    override var contentBackgroundColor: String = "#202020"
    override var highlightBackgroundColor: String = "#303030"
    override var titleColor: String = "#FFFFFF"
    override var textButtonTitleColor: String = "#1765AD"
    override var buttonBackgroundColor: String = "#1765AD"
    /**
     * This default is lighter than buttonBackgroundColor's, so the two differ only when neither is
     * read from JSON.
     */
    override var buttonHighlightBackgroundColor: String = "#1A72C4"

    // Each color falls back to its default when the key is missing, not a string, or blank.
    constructor(element: JsonElement) : this() {
        this.backgroundColor = trimBlank(
            if (element.contains("background_color")) {
                // jsonPrimitive throws when the value is a JSON object or array, and contentOrNull
                // gives null for a JSON null.
                element.jsonObject["background_color"]?.jsonPrimitive?.contentOrNull
            } else {
                null
            }
        ) ?: "#111111"

        this.contentBackgroundColor = trimBlank(
            if (element.contains("background_color_of_content")) {
                element.jsonObject["background_color_of_content"]?.jsonPrimitive?.contentOrNull
            } else {
                null
            }
        ) ?: "#202020"

        this.highlightBackgroundColor = trimBlank(
            if (element.contains("highlight_background_color")) {
                element.jsonObject["highlight_background_color"]?.jsonPrimitive?.contentOrNull
            } else {
                null
            }
        ) ?: "#303030"

        // The key "title_1" fills titleColor.
        this.titleColor = trimBlank(
            if (element.contains("title_1")) {
                element.jsonObject["title_1"]?.jsonPrimitive?.contentOrNull
            } else {
                null
            }
        ) ?: "#FFFFFF"

        this.textButtonTitleColor = trimBlank(
            if (element.contains("color_of_button")) {
                element.jsonObject["color_of_button"]?.jsonPrimitive?.contentOrNull
            } else {
                null
            }
        ) ?: "#1765AD"

        // "color_of_button" is read again here, after textButtonTitleColor, with the same
        // fallback.
        this.buttonBackgroundColor = trimBlank(
            if (element.contains("color_of_button")) {
                element.jsonObject["color_of_button"]?.jsonPrimitive?.contentOrNull
            } else {
                null
            }
        ) ?: "#1765AD"

        // This reads the same key as the two properties above, so a present value sets all three
        // alike; a missing key gives "#1A72C4" here but "#1765AD" for the other two.
        this.buttonHighlightBackgroundColor = trimBlank(
            if (element.contains("color_of_button")) {
                element.jsonObject["color_of_button"]?.jsonPrimitive?.contentOrNull
            } else {
                null
            }
        ) ?: "#1A72C4"
    }
}
