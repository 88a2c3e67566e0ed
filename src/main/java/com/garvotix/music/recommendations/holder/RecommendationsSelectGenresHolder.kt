/*
 * A recycler view holder that inflates the select-genres item layout. Tapping its button calls
 * navigation.showSelectGenres(). Navigation is injected lazily through Koin, so it is resolved on
 * first use. The button view is looked up once, when the holder is built.
 */
package com.garvotix.music.recommendations.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class RecommendationsSelectGenresHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_select_genres, parent, false)
), KoinComponent {

    private val navigation: Navigation by inject()
    private val button = itemView.findViewById<ImageView>(R.id.button)

    init {
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                navigation.showSelectGenres()
            }
        })
    }
}
