/*
 * Resolves NetworkUtils from the Koin instance registry on every invoke, using the name, nullable
 * scope and parameter definition fixed at construction. Whether repeated calls share one instance
 * depends on how NetworkUtils is defined in Koin.
 */
package com.garvotix.music.search.ui

import com.garvotix.music.core.util.NetworkUtils
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FragmentSuggestSpecialInlinedInjectClosure3(private val component: KoinComponent,private val name:String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<NetworkUtils> {

    override fun invoke(): NetworkUtils {
        return component.getKoin().instanceRegistry.resolve(InstanceRequest(name,NetworkUtils::class,scope,parameters))
    }

}
