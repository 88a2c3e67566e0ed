package com.garvotix.music.core.player

import com.garvotix.music.core.util.Locale
import java.io.Serializable

/** The list that is playing (an album, a selection, a playlist...), with its title per language; kept in Prefs. */
data class ListInfo(
    val id: Int,
    val names: Map<Locale.Language, String?>,
    val type: Type
) : Serializable {

    enum class Type {
        UNKNOWN, ALBUM, SELECTION, PLAYLIST, PEOPLE, RADIO
    }
}
