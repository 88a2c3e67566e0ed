/*
 * Maps the language code stored in Prefs to a Language value, and maps that value back to a code.
 * Prefs is injected lazily through Koin on first use.
 */
package com.garvotix.music.core.util

import com.garvotix.music.core.data.legacy.Prefs
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object Locale: KoinComponent {

    private val prefs: Prefs by inject()

    fun getCurrent(): Language {
        return when (prefs.getLanguage()) {
            "kk", "kz" -> Language.KAZAKH
            "en" -> Language.ENGLISH
            "ru" -> Language.RUSSIAN
            "tg" -> Language.TAJIK
            "uz" -> Language.UZBEK
            "uk" -> Language.UKRAINIAN
            else -> Language.UNDEFINED
        }
    }

    fun getCurrentCode(): String {
        return when (getCurrent()) {
            Language.RUSSIAN -> "ru"
            // Both kk and kz read back as KAZAKH but are always returned as kz, and UNDEFINED
            // falls back to en.
            Language.KAZAKH -> "kz"
            Language.TAJIK -> "tg"
            Language.UZBEK -> "uz"
            Language.UKRAINIAN -> "uk"
            else -> "en"
        }
    }

    enum class Language {
        UNDEFINED, RUSSIAN, ENGLISH, KAZAKH, TAJIK, UZBEK, UKRAINIAN
    }
}
