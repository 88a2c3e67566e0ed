package com.garvotix.music.mymusic.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

// Supplies the hosting activity as the owner of the shared view model
class FragmentMyMusicSpecialInlinedSharedViewModelClosure(private val fragment: Fragment) : Lambda<ViewModelStoreOwner>(0), Function0<ViewModelStoreOwner> {
    /**
     * Throws when the fragment is detached, since activity is then null; call only while attached.
     */
    override fun invoke(): ViewModelStoreOwner =
        fragment.activity
            ?: throw TypeCastException("null cannot be cast to non-null type android.arch.lifecycle.ViewModelStoreOwner")
}
