/*
 * Track-holder callback that, when playTrack fires, passes the tapped track to the view model
 * reached through the observer's fragment.
 */
package com.garvotix.music.search.ui

import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import java.util.concurrent.atomic.AtomicReference

class FragmentSuggestOnViewCreatedSpecialInlinedLetLambda9x2(private val capturedTrack: Track, private val observer: FragmentSuggestSearchObserver, private val tracksFound: AtomicReference<Boolean?>): BaseTrackHolder.Callback {

    override fun playTrack(track: Track) {
        this.observer.fragment.vm.playTrack(track)
    }

}
