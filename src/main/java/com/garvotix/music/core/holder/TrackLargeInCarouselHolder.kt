/*
 * Uses the large track holder unchanged, adding nothing for carousel placement.
 */
package com.garvotix.music.core.holder

import android.view.ViewGroup

class TrackLargeInCarouselHolder(parent: ViewGroup, callback: BaseTrackHolder.Callback?, coverWidth: Int, covetHeight: Int) : TrackLargeHolder(parent, callback, coverWidth, covetHeight)
