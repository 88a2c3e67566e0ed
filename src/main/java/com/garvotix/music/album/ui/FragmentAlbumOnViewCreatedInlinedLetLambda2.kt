/*
 * Deferred action that asks the fragment's view model to load album data for a track id.
 */
package com.garvotix.music.album.ui

internal class FragmentAlbumOnViewCreatedInlinedLetLambda2(private val trackId: Int, private val album: FragmentAlbum) : Function0<Unit> {
    override fun invoke() {
        album.vm.loadDataFromTrackId(trackId)
    }
}
