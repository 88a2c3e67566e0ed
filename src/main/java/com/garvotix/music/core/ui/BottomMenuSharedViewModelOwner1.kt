package com.garvotix.music.core.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

// Supplies the host activity as the owner of view models shared between fragments.
class BottomMenuSharedViewModelOwner1(val receiver: Fragment): Function0<ViewModelStoreOwner> {
  /**
   * Throws TypeCastException while activity is null, before attach or after detach; never returns
   * null.
   */
  override fun invoke(): ViewModelStoreOwner = receiver.activity ?: throw TypeCastException("null cannot be cast to non-null type android.arch.lifecycle.ViewModelStoreOwner")
}
