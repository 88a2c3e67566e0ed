/*
 * Returns the fragment's host activity as a ViewModelStoreOwner, looked up again at each call, so
 * view models scoped through it live at activity level.
 */
package com.garvotix.music.mymusic.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class FragmentMyMusicMoreSpecialInlinedSharedViewModelClosure(private val fragment: Fragment) : () -> ViewModelStoreOwner {

    override fun invoke(): ViewModelStoreOwner {
        // Before the fragment is attached, activity is null and a TypeCastException is thrown.
        val activity = fragment.activity ?: throw TypeCastException("null cannot be cast to non-null type android.arch.lifecycle.ViewModelStoreOwner")
        return activity
    }
}
