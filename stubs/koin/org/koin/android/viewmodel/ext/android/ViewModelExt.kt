// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.android.viewmodel.ext.android

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.StandAloneContext
import kotlin.reflect.KClass

/** The view model held by [from] (by default this owner), built from its Koin definition when first asked for. */
fun <T : ViewModel> LifecycleOwner.viewModelByClass(
    clazz: KClass<T>,
    key: String? = null,
    name: String? = null,
    from: (() -> ViewModelStoreOwner)? = null,
    parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy {
    val factory = object : ViewModelProvider.Factory {
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
            StandAloneContext.koinContext.instanceRegistry.resolve(InstanceRequest(name, modelClass.kotlin, null, parameters))
    }
    val provider = ViewModelProvider(from?.invoke() ?: this as ViewModelStoreOwner, factory)
    if (key != null) provider.get(key, clazz.java) else provider.get(clazz.java)
}

inline fun <reified T : ViewModel> LifecycleOwner.viewModel(): Lazy<T> = viewModelByClass(T::class)

/** The view model held by the fragment's activity, so shared with the activity's other fragments. */
inline fun <reified T : ViewModel> Fragment.sharedViewModel(): Lazy<T> = viewModelByClass(T::class, from = { requireActivity() })
