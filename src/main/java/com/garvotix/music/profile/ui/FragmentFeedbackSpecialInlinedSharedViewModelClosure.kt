/*
 * Supplies the fragment's host activity as the ViewModelStoreOwner, so view models obtained
 * through it belong to the activity.
 */
package com.garvotix.music.profile.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class FragmentFeedbackSpecialInlinedSharedViewModelClosure(
        private val fragment: Fragment
) : () -> ViewModelStoreOwner {

    /**
     * If the fragment has no activity, the cast throws.
     */
    override fun invoke() = fragment.activity as ViewModelStoreOwner
}
