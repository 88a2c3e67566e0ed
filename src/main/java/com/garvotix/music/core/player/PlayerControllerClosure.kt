package com.garvotix.music.core.player

import com.garvotix.music.core.analytics.DelayMonitoringHelper
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.*

class PlayerControllerClosure : AnalyticsListener {
    // Reports the start of every media load to DelayMonitoringHelper.
    override fun onLoadStarted(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData
    ) {
        // The host is reported as a number when it parses as one, otherwise -1
        DelayMonitoringHelper.loadStarted(loadEventInfo.dataSpec.uri.host?.toIntOrNull() ?: -1)
    }
}
