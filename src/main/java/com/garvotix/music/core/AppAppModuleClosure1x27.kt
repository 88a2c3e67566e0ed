/*
 * Builds a VmFragmentSubscriptionManagement from the enclosing AppAppModuleClosure's app and
 * resolves nothing from the Koin registry.
 */
package com.garvotix.music.core

import android.app.Application
import com.garvotix.music.profile.vm.VmFragmentSubscriptionManagement
import org.koin.core.parameter.ParameterList

internal class AppAppModuleClosure1x27(private val appModule: AppAppModuleClosure) : Function1<ParameterList, VmFragmentSubscriptionManagement> {
    override fun invoke(it: ParameterList) : VmFragmentSubscriptionManagement {
        // The cast fails with ClassCastException unless app is an Application.
        val app = appModule.app as Application
        return VmFragmentSubscriptionManagement(app)
    }

}
