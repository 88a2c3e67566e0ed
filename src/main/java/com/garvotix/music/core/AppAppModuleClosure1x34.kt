/*
 * Supplies a new ThemeUtils on each call; since it needs no dependencies, it is a singleton object
 * that holds no module reference.
 */
package com.garvotix.music.core

import com.garvotix.music.core.util.ThemeUtils
import org.koin.core.parameter.ParameterList

internal object AppAppModuleClosure1x34 : Function1<ParameterList, ThemeUtils> {
    override fun invoke(it: ParameterList) : ThemeUtils {
        return ThemeUtils()
    }

}
