package com.garvotix.music.recommendations.vm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class VmFragmentRecommendationsLoadDataInternalClosure(
    private val recommendations: VmFragmentRecommendations
) : suspend CoroutineScope.() -> Unit {

    // Shows the refreshing state while the data is loaded on the background dispatcher.
    override suspend fun invoke(scope: CoroutineScope) {
        // The refreshing flag is raised before the load starts.
        recommendations.updateRefreshingStatus(true)
        withContext(recommendations.bgDispatcher, VmFragmentRecommendationsLoadDataInternalClosure1x1(recommendations))
        // withContext suspends until the background load returns, so the flag drops only after
        // loading ends.
        recommendations.updateRefreshingStatus(false)
    }
}
