/*
 * Gives the fragment's activity as the ViewModelStoreOwner, which makes any view model created
 * with this owner shared at activity scope.
 */
package com.garvotix.music.auth.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

internal class FragmentAuthSubscriptionSpecialInlinedSharedViewModelClosure(private val fragment: Fragment): () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = fragment.activity as ViewModelStoreOwner
}
