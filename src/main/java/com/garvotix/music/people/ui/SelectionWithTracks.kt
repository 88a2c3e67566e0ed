package com.garvotix.music.people.ui

import com.garvotix.music.core.data.legacy.entity.Selection

/**
 * An artist's selection as the artist card loads it: the selection with its tracks filled in,
 * handed on to the "all selections" screen.
 */
class SelectionWithTracks : Selection()
