// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.java.standalone

import org.koin.core.instance.InstanceRequest
import org.koin.standalone.StandAloneContext

object KoinJavaComponent {
    @JvmStatic
    fun <T : Any> get(clazz: Class<T>): T = StandAloneContext.koinContext.instanceRegistry.resolve(InstanceRequest("", clazz.kotlin))
}
