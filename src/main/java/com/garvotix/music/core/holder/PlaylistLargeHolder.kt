/*
 * Binds a playlist and its tracks to a large playlist row with a title, a size label and a cover
 * made from the track covers. setPlaylist stores the tracks and then the inherited playlist, and
 * updateData reads both to fill the views. A tap on the row opens the playlist through the
 * injected Navigation, and the menu button opens its menu unless hideMenuButton has hidden it.
 */
package com.garvotix.music.core.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.Utils
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.ui.MultiImageView
import com.garvotix.music.core.util.Navigation
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PlaylistLargeHolder(private val parent: ViewGroup,
                          private val coverWidth: Int,
                          private val coverHeight: Int) : BasePlaylistHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist_large, parent, false)), KoinComponent {
    private val prefs: Prefs by inject()
    /**
     * Both listeners set in updateData route through this instance.
     */
    private val navigation: Navigation by inject()

    private val playlistNameTextView = itemView.findViewById<View>(R.id.playlist_name) as TextView
    private val playlistSizeTextView = itemView.findViewById<View>(R.id.playlist_size) as TextView
    private val menuButton = itemView.findViewById<View>(tj.megamusic.R.id.menu_button) as View
    private val coverImage = itemView.findViewById<FrameLayout>(tj.megamusic.R.id.cover_imageview)
    /**
     * Starts empty and is replaced by each setPlaylist call.
     */
    private var tracks = ArrayList<Track>()

    override fun updateData() {
        // Without a playlist, the views and listeners stay as they were.
        playlist?.run {
            playlistNameTextView.text = title
            // The strings are passed to Utils.skl by position: tracks_1, tracks_2, then tracks_0.
            val words = parent.context.run { listOf(getString(R.string.tracks_1), getString(R.string.tracks_2), getString(R.string.tracks_0)) }
            playlistSizeTextView.text = Utils.skl(tracks, prefs.language, words[0], words[1], words[2], true)

            // A fresh MultiImageView is built each time, and covers that are null are skipped.
            MultiImageView(parent.context, coverImage, coverWidth, coverHeight).run {
                this@PlaylistLargeHolder.tracks.forEach { track ->
                    track.cover?.let { cover ->
                        addSource(cover)
                    }
                }
                draw()
            }

            itemView.setOnClickListener {
                navigation.showPlaylist(this@run)
            }
            // This listener survives hideMenuButton, because that call only changes the button's
            // visibility.
            menuButton.setOnClickListener {
                navigation.showPlaylistMenu(this@run)
            }
        }
    }

    fun setPlaylist(playlist: Playlist?, tracks: ArrayList<Track>) {
        // The tracks are set first, so they are in place before the playlist is assigned.
        this.tracks = tracks
        super.playlist = playlist
    }

    /**
     * Nothing here makes the button visible again.
     */
    fun hideMenuButton() {
        menuButton.visibility = View.GONE
    }
}
