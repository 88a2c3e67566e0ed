/*
 * Keeps a Koin lookup of Prefs as a no-argument function, so the registry is queried only when
 * invoke runs, not during construction.
 */
package com.garvotix.music.people.ui

import android.content.ComponentCallbacks

import com.garvotix.music.core.data.legacy.Prefs

import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.scope.Scope

/**
 *
The class to lazying inject Prefs into FragmentPeople class.
 *
 */
internal class FragmentPeopleSpecialInlinedInjectClosure6(
  private val callbacks: ComponentCallbacks,
  private val name: String?,
  private val scope: Scope?,
  private val parameters: (() -> Any?)?) : Function0<Any?> {
  /**
   * Each invoke resolves Prefs through the caller's Koin registry using name, scope and parameters
   * as given; the Any? result needs a cast.
   */
  override fun invoke(): Any? = callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name,
      Prefs::class, scope, parameters))
}
