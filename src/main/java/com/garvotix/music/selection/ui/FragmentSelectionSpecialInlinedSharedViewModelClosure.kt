/*
 * Returns the fragment's host activity as the ViewModelStoreOwner, so that view models are scoped
 * to the activity. Throws TypeCastException while no activity is attached.
 */
package com.garvotix.music.selection.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class FragmentSelectionSpecialInlinedSharedViewModelClosure(private val fragment: Fragment) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = fragment.activity ?: throw TypeCastException("null cannot be cast to non-null type android.arch.lifecycle.ViewModelStoreOwner")
}
