/*
 * Shows one genre Category as a RecyclerView row with a localized title, an icon chosen by the
 * category id, and an accent tint while the row is selected. A BuildConfig company check fixes
 * which id table is used, so the same id can show different icons in different builds. bindData
 * seeds isSelected from the adapter; each click replaces it with the listener's return value, and
 * changeSelection redraws the tint. Context and Prefs come from Koin, which must provide both
 * before a holder is built.
 */
package com.garvotix.music.recommendations.holder

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.core.util.Locale
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * listener gets the clicked category id and must return the row's new selected state; the holder
 * never toggles by itself.
 */
class GenreHolder(parent: ViewGroup, val listener: (Int) -> Boolean) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_genre, parent, false)
    ), KoinComponent {

    private var isSelected = false
    private val context: Context by inject()
    private val prefs: Prefs by inject()

    /**
     * Ids 1 to 18 map to distinct types, and both tables hold the same 18 types in different
     * orders, e.g. id 1 is EASY_LISTENING here but UKRAINIAN in the other table.
     */
    private val genreIdToGenreTypeMapCommon = mapOf(
        1 to GenreType.EASY_LISTENING,
        2 to GenreType.R_AND_B,
        3 to GenreType.CHANSON,
        4 to GenreType.ROCK,
        5 to GenreType.CLASSICAL,
        6 to GenreType.ELECTRONIC,
        7 to GenreType.WORLD,
        8 to GenreType.POP,
        9 to GenreType.JAZZ,
        10 to GenreType.SOUNDTRACK,
        11 to GenreType.CHILDREN,
        12 to GenreType.ALTERNATIVE,
        13 to GenreType.RAP,
        14 to GenreType.KAZAKH,
        15 to GenreType.RUSSIAN,
        16 to GenreType.UZBEK,
        17 to GenreType.TAJIK,
        18 to GenreType.UKRAINIAN
    )

    private val genreIdToGenreTypeMapMobiuz = mapOf(
        1 to GenreType.UKRAINIAN,
        2 to GenreType.KAZAKH,
        3 to GenreType.CHILDREN,
        4 to GenreType.RAP,
        5 to GenreType.EASY_LISTENING,
        6 to GenreType.CLASSICAL,
        7 to GenreType.ROCK,
        8 to GenreType.CHANSON,
        9 to GenreType.WORLD,
        10 to GenreType.JAZZ,
        11 to GenreType.POP,
        12 to GenreType.SOUNDTRACK,
        13 to GenreType.ELECTRONIC,
        14 to GenreType.RUSSIAN,
        15 to GenreType.R_AND_B,
        16 to GenreType.ALTERNATIVE,
        17 to GenreType.UZBEK,
        18 to GenreType.TAJIK
    )

    /**
     * Picked once from a build constant, so it cannot change at runtime.
     */
    private val genreIdToGenreTypeMap =
        if (BuildConfig.COMPANY == CompanyName.MOBIUZ) genreIdToGenreTypeMapMobiuz
        else genreIdToGenreTypeMapCommon

    private val genreIcon: ImageView = itemView.findViewById(R.id.genre_icon)
    private val title: TextView = itemView.findViewById(R.id.genre_title)
    private val genreItem: ConstraintLayout = itemView.findViewById(R.id.genre_item)

    private fun getIcon(item: Category): Int {
        // An id missing from the active table, such as 0 or 19, gives null, which falls to else
        // and shows the easy-listening icon.
        return when (genreIdToGenreTypeMap[item.id]) {
            GenreType.EASY_LISTENING -> R.drawable.ic_genre_easy_listening
            GenreType.R_AND_B -> R.drawable.ic_genre_r_and_b
            GenreType.CHANSON -> R.drawable.ic_genre_chanson
            GenreType.ROCK -> R.drawable.ic_genre_rock
            GenreType.CLASSICAL -> R.drawable.ic_genre_classical
            GenreType.ELECTRONIC -> R.drawable.ic_genre_electronic
            GenreType.WORLD -> R.drawable.ic_genre_world
            GenreType.POP -> R.drawable.ic_genre_pop
            GenreType.JAZZ -> R.drawable.ic_genre_jazz
            GenreType.SOUNDTRACK -> R.drawable.ic_genre_soundtrack
            GenreType.CHILDREN -> R.drawable.ic_genre_children
            GenreType.ALTERNATIVE -> R.drawable.ic_genre_alternative
            GenreType.RAP -> R.drawable.ic_genre_rap
            GenreType.KAZAKH -> R.drawable.ic_genre_kazakh
            GenreType.RUSSIAN -> R.drawable.ic_genre_russian
            GenreType.UZBEK -> R.drawable.ic_genre_uzbek
            GenreType.TAJIK -> R.drawable.ic_genre_tajik
            GenreType.UKRAINIAN -> R.drawable.ic_genre_ukrainian
            else -> R.drawable.ic_genre_easy_listening
        }
    }

    fun bindData(obj: Any, selected: Boolean) {
        // Any non-Category argument throws ClassCastException here.
        val item = obj as Category
        // Kazakh, Uzbek, Tajik and Ukrainian all read name_kz; Russian and any other language read
        // name.
        val name = when (Locale.getCurrent()) {
            Locale.Language.KAZAKH,
            Locale.Language.UZBEK,
            Locale.Language.TAJIK,
            Locale.Language.UKRAINIAN -> item.name_kz
            Locale.Language.ENGLISH -> item.name_en
            Locale.Language.RUSSIAN -> item.name
            else -> item.name
        }
        title.text = name
        // Reset on every bind because a recycled holder still carries the previous row's state.
        isSelected = selected
        changeSelection()
        genreIcon.setImageResource(getIcon(item))
        // Replaced on each bind and capturing this item, so a recycled row reports the id it
        // currently shows.
        genreItem.setOnClickListener {
            isSelected = listener(item.id)
            changeSelection()
        }
    }

    private fun changeSelection() {
        // Any theme value other than exactly "light" uses the dark accent.
        val tintColor = if (prefs.theme == "light")
            ContextCompat.getColor(context, R.color.light_colorAccent)
        else
            ContextCompat.getColor(context, R.color.dark_colorAccent)
        if (isSelected) {
            // MULTIPLY multiplies the accent with the icon's pixels, so transparent areas stay
            // transparent.
            genreIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)
        } else {
            genreIcon.clearColorFilter()
        }
    }

    /**
     * Reached only through the id tables, so a new member also needs a table entry and a getIcon
     * branch, or it shows the default icon.
     */
    enum class GenreType {
        EASY_LISTENING,
        R_AND_B,
        CHANSON,
        ROCK,
        CLASSICAL,
        ELECTRONIC,
        WORLD,
        POP,
        JAZZ,
        SOUNDTRACK,
        CHILDREN,
        ALTERNATIVE,
        RAP,
        KAZAKH,
        RUSSIAN,
        UZBEK,
        TAJIK,
        UKRAINIAN,
    }
}
