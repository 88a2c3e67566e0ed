/*
 * Wraps Firebase Performance timing. Traces keeps one current Trace per loading kind, and each
 * start call replaces it with a new, started trace. Metrics opens an HttpMetric that the caller
 * must keep and later hand back to stopApiMethodExecutingMetric with the response code.
 * getIntFromApiResultCode maps result codes to fixed ints: 0 for success, negative values
 * otherwise.
 */
package com.garvotix.music.core.analytics

import com.garvotix.music.core.data.ApiResultCode
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.HttpMetric
import com.google.firebase.perf.metrics.Trace

object PerformanceMeasurer {

    object Traces {
        private const val fragmentSelectionLoadingName = "fragmentSelectionLoading"
        /**
         * Stays uninitialized until the first start call, which is why each stop call checks
         * isInitialized.
         */
        private lateinit var fragmentSelectionLoadingTrace: Trace

        private const val fragmentAlbumLoadingName = "fragmentAlbumLoading"
        private lateinit var fragmentAlbumLoadingTrace: Trace

        private const val trackLoadingCommonName = "trackLoadingCommon"
        private lateinit var trackLoadingCommonTrace: Trace

        fun startFragmentSelectionLoading(id: Int?) {
            fragmentSelectionLoadingTrace = FirebasePerformance.getInstance().newTrace(fragmentSelectionLoadingName)
            fragmentSelectionLoadingTrace.start()
            // A null id is recorded as "0".
            fragmentSelectionLoadingTrace.putAttribute("selectionId", id?.toString() ?: "0")
        }

        fun stopFragmentSelectionLoading() {
            // Reading an uninitialized lateinit would throw, so a stop before any start does
            // nothing.
            if (!::fragmentSelectionLoadingTrace.isInitialized) return
            fragmentSelectionLoadingTrace.stop()
        }

        fun startFragmentAlbumLoading(id: Int?) {
            fragmentAlbumLoadingTrace = FirebasePerformance.getInstance().newTrace(fragmentAlbumLoadingName)
            fragmentAlbumLoadingTrace.start()
            fragmentAlbumLoadingTrace.putAttribute("albumId", id?.toString() ?: "0")
        }

        fun stopFragmentAlbumLoading() {
            if (!::fragmentAlbumLoadingTrace.isInitialized) return
            fragmentAlbumLoadingTrace.stop()
        }

        fun startTrackLoadingCommon() {
            trackLoadingCommonTrace = FirebasePerformance.getInstance().newTrace(trackLoadingCommonName)
            trackLoadingCommonTrace.start()
        }

        fun stopTrackLoadingCommon() {
            if (!::trackLoadingCommonTrace.isInitialized) return
            trackLoadingCommonTrace.stop()
        }
    }

    object Metrics {
        fun startApiMethodExecutingMetric(url: String): HttpMetric {
            // For "h?method=get&id=5&device=d&app=a", the name prefix is "h?method=get&id=5&" and
            // methodName is "method=get". Without "device=" the whole URL is kept. Without
            // "method=", methodName is the URL up to its first "&".
            val urlWithoutDevice = url.substringBefore("device=")
            val methodName = url.replaceBefore("method=", "").substringBefore("&")
            return FirebasePerformance.getInstance().newHttpMetric(
                urlWithoutDevice + methodName, "GET"
            ).also { apiMetric ->
                getParamsFromRequest(url, removeUnnecessaryParams = true).forEach { params ->
                    apiMetric.putAttribute(params.key, params.value)
                }
                // Attributes are put before start.
                apiMetric.start()
            }
        }

        fun stopApiMethodExecutingMetric(responseCode: Int, apiMetric: HttpMetric) {
            apiMetric.apply {
                setHttpResponseCode(responseCode)
                stop()
            }
        }

        private fun getParamsFromRequest(
            requestUrl: String,
            removeUnnecessaryParams: Boolean
        ): Map<String, String> {
            val list = LinkedHashMap<String, String>()
            // replaceBefore drops everything before the first "device", so only that parameter and
            // the ones after it are read. In the example above, device and app are both excluded,
            // which leaves no attributes. A piece without "=" uses the whole piece as both name
            // and value. A repeated name overwrites the earlier value but keeps its original
            // position.
            requestUrl.replaceBefore("device", "").split("&").forEach {
                val paramsName = it.substringBefore("=")
                val paramsValue = it.substringAfter("=")

                if (removeUnnecessaryParams) {
                    //Excluding unnecessary parameters
                    when (paramsName) {
                        "device", "app", "token" -> {}
                        else -> list[paramsName] = paramsValue
                    }
                } else {
                    list[paramsName] = paramsValue
                }
            }
            return list
        }

        /**
         * Each enum constant has its own value from -981 to -995, so a new ApiResultCode constant
         * needs a branch here for the when expression to compile.
         */
        private fun getIntFromApiResultCode(code: ApiResultCode): Int {
            return when (code) {
                ApiResultCode.UNDEFINED -> -981
                ApiResultCode.SUCCESS -> 0
                ApiResultCode.NO_INTERNET -> -982
                ApiResultCode.NOT_AUTHORIZED -> -983
                ApiResultCode.API_ERROR -> -984
                ApiResultCode.USER_NOT_FOUND -> -985
                ApiResultCode.PLAYLIST_ALREADY_EXISTS -> -986
                ApiResultCode.CANNOT_CREATE_PLAYLIST -> -987
                ApiResultCode.PLAYLIST_NOT_FOUND -> -988
                ApiResultCode.PLAYLIST_NAME_NOT_SPECIFIED -> -989
                ApiResultCode.BONUS_ALREADY_ACTIVATED -> -990
                ApiResultCode.BONUS_IS_NOT_AVAILABLE -> -991
                ApiResultCode.BONUS_ACTIVATION_ERROR -> -992
                ApiResultCode.UNKNOWN_ERROR -> -993
                ApiResultCode.BONUS_NO_MONEY -> -994
                ApiResultCode.PLAYLIST_IS_NOT_AVAILABLE_TO_USER -> -995
            }
        }
    }
}
