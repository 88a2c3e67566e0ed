/*
 * Supplies Koin with a VmFragmentAbout built only from the enclosing closure's app, and the cast
 * to Application throws ClassCastException if app is any other type.
 */
package com.garvotix.music.core

import android.app.Application

import com.garvotix.music.profile.vm.VmFragmentAbout

import org.koin.core.parameter.ParameterList

internal class AppAppModuleClosure1x20(private val outer: AppAppModuleClosure) : Function1<ParameterList, VmFragmentAbout> {
    override fun invoke(it: ParameterList): VmFragmentAbout {
        val application = outer.app as Application
        return VmFragmentAbout(application)
    }
}
