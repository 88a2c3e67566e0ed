/*
 * Supplies the host activity as ViewModelStoreOwner, so view models are scoped to the activity;
 * the cast throws while the fragment is detached.
 */
package com.garvotix.music.album.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class FragmentAlbumSpecialInlinedSharedViewModelClosure2(private val fragment: Fragment) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return fragment.activity as ViewModelStoreOwner
    }
}
