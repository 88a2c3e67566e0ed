/*
 * Resolves a Navigation from the Koin instance registry each time it is invoked, using the name,
 * scope and parameter definition captured at construction. Whether callers get a shared or a new
 * instance depends on how Navigation is defined in Koin.
 */
package com.garvotix.music.search.ui

import com.garvotix.music.core.util.Navigation
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FragmentSuggestSpecialInlinedInjectClosure(private val component: KoinComponent,private val name:String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<Navigation> {

    override fun invoke(): Navigation {
        return component.getKoin().instanceRegistry.resolve(InstanceRequest(name,Navigation::class,scope,parameters))
    }

}
