/*
 * Lazily supplies Navigation by resolving it from the Koin instance registry reached through the
 * component callbacks. The name, scope and parameters are passed on unchanged, and each invoke
 * makes a new request whose result depends on the Koin definition.
 */
package com.garvotix.music.album.ui

import android.content.ComponentCallbacks
import com.garvotix.music.core.util.Navigation
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class FragmentAlbumSpecialInlinedInjectClosure3(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition,
) : Function0<Navigation> {
    override fun invoke(): Navigation {
        return callbacks.getKoin().instanceRegistry.resolve(
            InstanceRequest(name, Navigation::class, scope, parameters),
        )
}
}
