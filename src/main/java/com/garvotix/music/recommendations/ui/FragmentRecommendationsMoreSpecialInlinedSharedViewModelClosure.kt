/*
 * Supplies the fragment's host activity as the view-model store owner.
 */
package com.garvotix.music.recommendations.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class FragmentRecommendationsMoreSpecialInlinedSharedViewModelClosure(
    private val fragment: Fragment
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        // Throws TypeCastException when the fragment is not attached to an activity.
        return fragment.activity ?: throw TypeCastException("null cannot be cast to non-null type android.arch.lifecycle.ViewModelStoreOwner")
    }
}
