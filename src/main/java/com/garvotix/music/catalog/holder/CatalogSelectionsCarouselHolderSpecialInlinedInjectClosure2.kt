/*
 * Supplier of a Navigation instance. Each invoke asks the component's Koin instance registry to
 * resolve Navigation by the stored name, optional scope and parameter definition.
 */
package com.garvotix.music.catalog.holder

import com.garvotix.music.core.util.Navigation
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class CatalogSelectionsCarouselHolderSpecialInlinedInjectClosure2(
        private val receiver: KoinComponent,
        private val name: String,
        internal val scope: Scope?,
        private val parameters: ParameterDefinition
) : () -> Navigation {
    override operator fun invoke(): Navigation {
        return receiver
                .getKoin()
                .instanceRegistry
                .resolve(InstanceRequest(name, Navigation::class, scope, parameters))
    }
}
