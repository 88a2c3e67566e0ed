/*
 * Pairs a possibly null showcase with a mutable page number, 0 by default.
 */
package com.garvotix.music.recommendations.data

import com.garvotix.music.core.data.legacy.entity.ShowCase

class ShowCaseData(
        val showCase: ShowCase?,
        var pageNumber: Int = 0
)
