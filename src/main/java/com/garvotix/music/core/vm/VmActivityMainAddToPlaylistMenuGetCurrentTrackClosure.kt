package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.entity.Track
import kotlin.reflect.KMutableProperty0

// Reference to the track property bound to the given menu
internal class VmActivityMainAddToPlaylistMenuGetCurrentTrackClosure(
    menu: VmActivityMainAddToPlaylistMenu,
) : KMutableProperty0<Track> by menu::track
