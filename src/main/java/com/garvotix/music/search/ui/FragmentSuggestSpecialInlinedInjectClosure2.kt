/*
 * Each invocation builds a new InstanceRequest for LocalBroadcastManager from the stored name,
 * optional scope and parameters, and returns what Koin's instance registry resolves. A shared
 * instance is returned only if Koin defines it that way.
 */
package com.garvotix.music.search.ui

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FragmentSuggestSpecialInlinedInjectClosure2(private val component: KoinComponent,private val name:String, private val scope: Scope?, private val parameters: ParameterDefinition): Function0<LocalBroadcastManager> {

    override fun invoke(): LocalBroadcastManager {
        return component.getKoin().instanceRegistry.resolve(InstanceRequest(name,LocalBroadcastManager::class,scope,parameters))
    }

}
