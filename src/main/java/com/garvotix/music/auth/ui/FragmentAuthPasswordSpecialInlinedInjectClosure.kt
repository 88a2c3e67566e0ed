/*
 * Serves as a lazy factory for ThemeUtils. Each invoke asks Koin's instance registry for an
 * instance using the stored name, scope and parameters.
 */
package com.garvotix.music.auth.ui

import com.garvotix.music.core.util.ThemeUtils

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

// Resolves ThemeUtils from Koin for FragmentAuthPassword's injected delegate.
class FragmentAuthPasswordSpecialInlinedInjectClosure(
    private val component: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: () -> ParameterList
) : () -> ThemeUtils {

    /**
     * The parameters function is passed on as it is, not called here.
     */
    override fun invoke(): ThemeUtils {
        return component.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, ThemeUtils::class, scope, parameters))
    }
}
