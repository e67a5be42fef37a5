/*
 * Keeps a light and a dark palette and returns the one matching the current appearance; the JSON
 * constructor replaces only the requested theme's palette.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

class GameThemeBase() {
    var appearance: Theme = Theme.LIGHT

    private var light: Color = LightColor()
    private var dark: Color = DarkColor()

    /**
     * Read fresh on each access, so changing appearance switches palettes immediately.
     */
    val display: Color
        get() {
            return when (appearance) {
                Theme.LIGHT -> light
                Theme.DARK -> dark
            }
        }

    /**
     * If the object has no key equal to theme.value, nothing changes: appearance stays LIGHT and
     * both palettes keep their defaults.
     */
    constructor(element: JsonElement, theme: Theme): this() {
        element.jsonObject[theme.value]?.let { themeElement ->
            this.appearance = theme

            when (theme) {
                Theme.LIGHT -> this.light = LightColor(themeElement)
                Theme.DARK -> this.dark = DarkColor(themeElement)
            }
        }
    }
}
