/*
 * Shows the artists it was given as rows with a round cover and a name, and clicking a row opens
 * that artist through `Navigation`. It gets `Navigation` and `Prefs` from Koin.
 */
package com.garvotix.music.core.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/** The artists of a track with several of them: a click opens the chosen artist */
class SelectArtistAdapter(
    private val peoples: List<People>
) : RecyclerView.Adapter<SelectArtistAdapter.ViewHolder>(), KoinComponent {

    /**
     * `inject()` resolves these lazily on first use, which the adapter's `KoinComponent` interface
     * makes possible.
     */
    private val nav: Navigation by inject()
    private val prefs: Prefs by inject()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_player_select_artist, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val people = peoples[position]
        holder.name.text = people.name
        // The requested image size is 48 dp turned into pixels for the row's context.
        val size = Dimens.dpToPx(holder.itemView.context, 48)
        // The cover is drawn as a circle with the stub artist image as its placeholder, and in
        // offline mode `onlyCache` is true.
        ImageManager.setImage(
            people.cover, holder.cover, size, size, ResizeType.resize,
            R.drawable.stub_artist_cover, circle = true, onlyCache = prefs.isOffline
        )
        // The click handler captures the artist bound to this position.
        holder.itemView.setOnClickListener { nav.showPeople(people) }
    }

    override fun getItemCount(): Int = peoples.size

    class ViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once, when the holder is created, not on every bind.
         */
        val cover: SimpleDraweeView = view.findViewById(R.id.select_artist_cover)
        val name: TextView = view.findViewById(R.id.select_artist_name)
    }
}
