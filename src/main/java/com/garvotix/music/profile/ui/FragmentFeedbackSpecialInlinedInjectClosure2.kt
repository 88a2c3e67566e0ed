/*
 * Resolves the feedback screen's VmFragmentFeedback from Koin's instance registry when called,
 * passing the saved name, nullable scope and parameters in an InstanceRequest.
 */
package com.garvotix.music.profile.ui

import com.garvotix.music.profile.vm.VmFragmentFeedback

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class FragmentFeedbackSpecialInlinedInjectClosure2(
        private val koinOwner: KoinComponent,
        private val name: String,
        private val scope: Scope?,
        private val parameters: ParameterDefinition
) : () -> VmFragmentFeedback {

    /**
     * Each invocation resolves again; this class holds no reference to the returned view model.
     */
    override fun invoke(): VmFragmentFeedback =
            koinOwner.getKoin().instanceRegistry.resolve<VmFragmentFeedback>(
                    InstanceRequest(name, VmFragmentFeedback::class, scope, parameters))
}
