package com.garvotix.music.auth.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

// Supplies the host activity as the owner of the shared view model.
class FragmentAuthPasswordSpecialInlinedSharedViewModelClosure(
    private val fragment: Fragment
) : () -> ViewModelStoreOwner {

    override fun invoke(): ViewModelStoreOwner {
        // Activity is null while detached. With no owner to share the view model, this throws.
        return fragment.activity
            ?: throw TypeCastException("null cannot be cast to non-null type android.arch.lifecycle.ViewModelStoreOwner")
    }
}
