/*
 * Deferred action that asks the fragment's view model to load album data by id.
 */
package com.garvotix.music.album.ui

internal class FragmentAlbumOnViewCreatedInlinedLetLambda1(private val id: Int, private val album: FragmentAlbum) : Function0<Unit> {
    override fun invoke() {
        album.vm.loadData(id)
    }
}
