package com.garvotix.music.core.vm

/** Whether all the tracks of an album, selection or playlist are downloaded (the menus' download item). */
class LoadingTracksStatus(val finished: Boolean)
