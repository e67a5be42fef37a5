package com.rennono.gamekit.globals

import java.util.Locale

/** The kit's languages; lang is the code its server and screens use. */
enum class Language(val lang: String) {
    ENGLISH("en"),
    PORTUGUESE("pt"),
    TURKISH("tr"),
    SPANISH("es"),
    POLISH("pl"),
    DUTCH("nl"),
    SWEDISH("sv"),
    GERMAN("de"),
    GREEK("el"),
    RUSSIAN("ru"),
    ITALIAN("it"),
    FRENCH("fr"),
    KOREAN("ko"),
    JAPANESE("ja"),
    THAI("th"),
    VIETNAMESE("vi"),
    CHINESE_SIMPLIFIED("zh-Hans"),
    CHINESE_TRADITIONAL("zh-Hant");

    val locale: Locale
        get() = Locale.forLanguageTag(lang)
}
