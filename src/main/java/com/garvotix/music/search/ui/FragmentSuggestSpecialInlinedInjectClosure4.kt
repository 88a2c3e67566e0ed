/*
 * Returns the Prefs instance that Koin's instance registry resolves for the stored name, scope and
 * parameters. A fresh InstanceRequest is built each time it is invoked, and the Koin definition
 * decides whether the result is shared.
 */
package com.garvotix.music.search.ui

import com.garvotix.music.core.data.legacy.Prefs
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FragmentSuggestSpecialInlinedInjectClosure4(private val component: KoinComponent,private val name:String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<Prefs> {

    override fun invoke(): Prefs {
        return component.getKoin().instanceRegistry.resolve(InstanceRequest(name,Prefs::class,scope,parameters))
    }

}
