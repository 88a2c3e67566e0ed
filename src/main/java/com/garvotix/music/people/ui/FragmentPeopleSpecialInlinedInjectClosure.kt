/*
 * Wraps a Koin lookup of LocalBroadcastManager in a no-argument function object, so the instance
 * is resolved only when invoke runs, not when this object is built.
 */
package com.garvotix.music.people.ui

import android.content.ComponentCallbacks

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.scope.Scope

/**
 *
the class to lazying inject LocalBroadcastManager into FragmentPeople class.
 *
 */
internal class FragmentPeopleSpecialInlinedInjectClosure(
  private val callbacks: ComponentCallbacks,
  private val name: String?,
  private val scope: Scope?,
  private val parameters: (() -> Any?)?) : Function0<Any?> {
  /**
   * Each call builds a request from name, scope and parameters and resolves it through the
   * caller's Koin registry; the result is typed Any?, so the caller must cast it.
   */
  override fun invoke(): Any? = callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name,
      LocalBroadcastManager::class, scope, parameters))
}
