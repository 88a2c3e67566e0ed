package com.garvotix.music.core.ui

import com.garvotix.music.core.util.ThemeUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

// Resolves ThemeUtils from the Koin registry when the lazy injection is first read.
class ThemeUtilsLazyProvider(val receiver: KoinComponent, val name: String, val scope: Scope?, val parameters: ParameterDefinition): Function0<Any> {
  /**
   * The result is typed Any, so callers must cast it to ThemeUtils; name selects the definition
   * and scope may be null.
   */
  override fun invoke(): Any = receiver.getKoin().instanceRegistry.resolve(InstanceRequest(name, ThemeUtils::class, scope, parameters))
}
