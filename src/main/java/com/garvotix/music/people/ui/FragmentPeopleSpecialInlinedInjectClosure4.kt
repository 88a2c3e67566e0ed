/*
 * Holds a Koin lookup of NetworkUtils as a no-argument function, so the registry is queried only
 * when invoke runs, not when this object is created.
 */
package com.garvotix.music.people.ui

import android.content.ComponentCallbacks

import com.garvotix.music.core.util.NetworkUtils

import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.scope.Scope

/**
 *
the class to lazying inject NetworkUtils into FragmentPeople class.
 *
 */
internal class FragmentPeopleSpecialInlinedInjectClosure4(
  private val callbacks: ComponentCallbacks,
  private val name: String?,
  private val scope: Scope?,
  private val parameters: (() -> Any?)?) : Function0<Any?> {
  /**
   * Resolves NetworkUtils per call from the caller's Koin registry with the stored name, scope and
   * parameters; the return type is Any?, so callers cast.
   */
  override fun invoke(): Any? = callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name,
      NetworkUtils::class, scope, parameters))
}
