/*
 * Defers a lookup of ThemeUtils in Koin's instance registry until it is invoked, so a lazy
 * delegate can obtain it on first use.
 */
package com.garvotix.music.core.holder

import com.garvotix.music.core.util.ThemeUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class TrackLargeHolderSpecialInlinedInjectClosure6(
    private val component: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: () -> ParameterList
) : Function0<ThemeUtils> {
    /**
     * Each call passes the same name, scope and parameter supplier, so repeated calls ask the
     * registry the same question.
     */
    override fun invoke(): ThemeUtils = this.component.getKoin().instanceRegistry.resolve(InstanceRequest(this.name, ThemeUtils::class, this.scope, this.parameters))
}
