package com.garvotix.music.core.ui

import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

// Resolves Prefs from the Koin registry when the lazy injection is first read.
class PrefsLazyProvider(val receiver: KoinComponent, val name: String, val scope: Scope?, val parameters: ParameterDefinition): Function0<Any> {
  /**
   * The result is typed Any, so callers must cast it to Prefs; name selects the definition and
   * scope may be null.
   */
  override fun invoke(): Any = receiver.getKoin().instanceRegistry.resolve(InstanceRequest(name, Prefs::class, scope, parameters))
}
