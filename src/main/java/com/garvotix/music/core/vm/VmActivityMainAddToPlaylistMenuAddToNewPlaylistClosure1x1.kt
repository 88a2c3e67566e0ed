/*
 * Builds a mutable property reference from the menu view model, its class, the name track and that
 * property's getter signature; get and set cast the stored receiver back to the view model.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.entity.Track

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to the menu's track property.
internal class VmActivityMainAddToPlaylistMenuAddToNewPlaylistClosure1x1(menu: VmActivityMainAddToPlaylistMenu) :
    MutablePropertyReference0Impl(
        menu,
        VmActivityMainAddToPlaylistMenu::class.java,
        "track",
        "getTrack()Lcom/garvotix/music/core/data/legacy/entity/Track;",
        0
    ) {

    /**
     * Reads the lateinit field, so this throws if track has not been set.
     */
    override fun get(): Any? {
        return (receiver as VmActivityMainAddToPlaylistMenu).track
    }

    override fun set(value: Any?) {
        (receiver as VmActivityMainAddToPlaylistMenu).track = value as Track
    }
}
