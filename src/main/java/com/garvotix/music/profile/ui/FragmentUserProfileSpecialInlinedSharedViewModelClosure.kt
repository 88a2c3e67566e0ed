/*
 * Returns the fragment's host activity so view models obtained through it are shared with the
 * activity; the cast throws when the fragment has no activity.
 */
package com.garvotix.music.profile.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

/**
 * resolves the relevant ViewModel store owner [Activity]
 */
class FragmentUserProfileSpecialInlinedSharedViewModelClosure(private val fragment: Fragment) : () -> ViewModelStoreOwner {

    override fun invoke(): ViewModelStoreOwner {
        return fragment.activity as ViewModelStoreOwner
    }
}
