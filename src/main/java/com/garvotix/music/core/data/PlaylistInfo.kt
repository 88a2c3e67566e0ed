package com.garvotix.music.core.data

import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.Track

// Playlist together with its tracks
class PlaylistInfo(val playlist: Playlist, val tracks: ArrayList<Track>)
