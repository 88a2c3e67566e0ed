/*
 * Returns the hosting activity as the ViewModelStoreOwner, letting view models created through it
 * outlive this fragment and be shared across the activity.
 */
package com.garvotix.music.playlist.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class FragmentPlaylistSpecialInlinedSharedViewModelClosure2(private val fragment: Fragment) : Function0<ViewModelStoreOwner> {
    /**
     * @return A VMStoreOwner to provide the [ViewModel]
     */
    override fun invoke(): ViewModelStoreOwner {
        // Calling invoke while the fragment has no activity, such as before attachment, throws
        // TypeCastException instead of returning null.
        val activity = this.fragment.activity
            ?: throw TypeCastException("null cannot be cast to non-null type android.arch.lifecycle.ViewModelStoreOwner")
        return activity
    }
}
