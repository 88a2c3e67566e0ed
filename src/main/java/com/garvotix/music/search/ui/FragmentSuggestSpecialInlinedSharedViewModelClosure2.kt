/*
 * Returns the host activity as the ViewModelStoreOwner. The non-null cast throws if the fragment
 * is not attached and its activity is null.
 */
package com.garvotix.music.search.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class FragmentSuggestSpecialInlinedSharedViewModelClosure2(private val fragment: Fragment): Function0<ViewModelStoreOwner> {

    override fun invoke(): ViewModelStoreOwner {
        return this.fragment.activity as ViewModelStoreOwner
    }

}
