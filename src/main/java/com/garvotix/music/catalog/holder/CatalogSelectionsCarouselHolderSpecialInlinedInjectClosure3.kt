/*
 * Supplier that, on each invoke, asks the component's Koin instance registry to resolve Prefs by
 * the stored name, scope and parameters. Whether the result is shared or new depends on the Koin
 * definition.
 */
package com.garvotix.music.catalog.holder

import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class CatalogSelectionsCarouselHolderSpecialInlinedInjectClosure3(
        private val receiver: KoinComponent,
        private val name: String,
        internal val scope: Scope?,
        private val parameters: ParameterDefinition
) : () -> Prefs {
    override operator fun invoke(): Prefs {
        return receiver
                .getKoin()
                .instanceRegistry
                .resolve(InstanceRequest(name, Prefs::class, scope, parameters))
    }
}
