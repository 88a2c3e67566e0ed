/*
 * Binds a property reference to one view model's track, with reads and writes passed through to
 * that instance.
 */
package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.entity.Track

import kotlin.jvm.internal.MutablePropertyReference0Impl

/* synthetic class */
internal class VmActivityMainTrackMenuDownloadClickClosure(menu: VmActivityMainTrackMenu) :
    MutablePropertyReference0Impl(
        menu,
        VmActivityMainTrackMenu::class.java,
        "track",
        "getTrack()Lcom/garvotix/music/core/data/legacy/entity/Track;",
        0
    ) {
    override fun get(): Any = (receiver as VmActivityMainTrackMenu).track

    /**
     * Setting casts to Track, so null or any other type throws.
     */
    override fun set(value: Any?) {
        (receiver as VmActivityMainTrackMenu).track = value as Track
    }
}
