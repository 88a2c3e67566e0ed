/*
 * Fetches three static HTML documents for the current locale on the IO dispatcher and reports
 * progress through aboutState as LOADING, then READY or ERROR. loadAbout is the single entry
 * point: it resets htmlTexts, fills it in a fixed order, and only then publishes READY. Observers
 * should read htmlTexts after seeing READY, since that is when all three entries have been added.
 */
package com.garvotix.music.profile.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentAbout(val app: Application) : AndroidViewModel(app) {
    val aboutState = MutableLiveData<AboutState>()
    val htmlTexts: MutableList<String> = ArrayList()
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * Exposed as internal so the fetch can run on a different dispatcher than IO.
     */
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    fun loadAbout(): Job {
        return uiScope.launch {
            aboutState.value = AboutState.LOADING
            val isSuccess = withContext(bgDispatcher) {
                try {
                    // Clearing first keeps repeated calls from appending a second set of pages; if
                    // a fetch throws midway, the list keeps only the zero to two pages already
                    // added while the state becomes ERROR.
                    htmlTexts.clear()
                    // Entry order is fixed: index 0 is service_mobile, 1 is faq_mobile, 2 is
                    // oferta_mobile, and readers depend on those positions.
                    htmlTexts.add(API.getStaticContent("html", Locale.getCurrentCode(), "service_mobile"))
                    htmlTexts.add(API.getStaticContent("html", Locale.getCurrentCode(), "faq_mobile"))
                    htmlTexts.add(API.getStaticContent("html", Locale.getCurrentCode(), "oferta_mobile"))
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
            // Runs back on the Main dispatcher after withContext returns, so setting
            // LiveData.value directly is allowed here.
            if (isSuccess) {
                aboutState.value = AboutState.READY
            } else {
                aboutState.value = AboutState.ERROR
            }
        }
    }

    enum class AboutState {
        LOADING, READY, ERROR
    }

}
