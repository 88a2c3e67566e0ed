/*
 * Header row of the selection list. bindData picks the first title by isArtist, showing artist or
 * genre wording. The second line is set to the same genre-selection text in both cases.
 */
package com.garvotix.music.recommendations.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R

class SelectGenresHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.select_genres_recycler_header, parent, false)) {

    private val title1: TextView = itemView.findViewById(R.id.title_1)
    private val title2: TextView = itemView.findViewById(R.id.title_2)


    /**
     * This should be called on every bind, because setText replaces whatever a recycled holder
     * showed before.
     */
    fun bindData(isArtist : Boolean)    {
        if (isArtist)
        title1.setText(R.string.recommendations_title_select_artists)
        else
            title1.setText(R.string.recommendations_title_select_genres)
        title2.setText(R.string.recommendations_text_select_genres)
    }
}
