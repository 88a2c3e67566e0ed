/*
 * Footer row of the genre selection list, inflated from select_genres_recycler_footer with no
 * binding, so its content comes only from the layout.
 */
package com.garvotix.music.recommendations.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R

class SelectGenresFooterHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.select_genres_recycler_footer, parent, false))
