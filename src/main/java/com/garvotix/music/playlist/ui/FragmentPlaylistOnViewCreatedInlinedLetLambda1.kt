/*
 * Reloads a playlist's data through the fragment's view model, but only while the no-internet view
 * model reports a connected state.
 */
package com.garvotix.music.playlist.ui

import com.garvotix.music.core.vm.VmNoInternet

internal class FragmentPlaylistOnViewCreatedInlinedLetLambda1(private val playlistId: Int, private val fragment: FragmentPlaylist) : Function0<Unit> {
    override fun invoke() {
        // The identity check against the enum constant means a null value or any other mode skips
        // the load silently.
        if (this.fragment.vmNoInternet.internetMode.value === VmNoInternet.ConnectionMode.CONNECTED) {
            this.fragment.vm.loadData(this.playlistId)
        }
    }
}
