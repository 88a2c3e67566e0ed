package com.garvotix.music.people.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

import kotlin.TypeCastException

/**
 *
 * A function object to get the activity as ViewModelStoreOwner of a shared view model
 *
 */
internal class FragmentPeopleSpecialInlinedSharedViewModelClosure3(private val fragment: Fragment): Function0<ViewModelStoreOwner> {
  /**
   * Throws TypeCastException when the fragment has no activity, for example before it is attached.
   */
  override fun invoke(): ViewModelStoreOwner = fragment.activity ?: throw TypeCastException("null cannot be cast to non-null type android.arch.lifecycle.ViewModelStoreOwner")
}
