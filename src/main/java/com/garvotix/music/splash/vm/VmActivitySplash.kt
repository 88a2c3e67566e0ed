package com.garvotix.music.splash.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB

class VmActivitySplash(
        app: Application,
        private val prefs: Prefs
) : AndroidViewModel(app) {

    private val _openMain = MutableLiveData<Boolean>()

    /** True once the main activity may be opened (it shows the onboarding itself on a first start). */
    val openMain: LiveData<Boolean> get() = _openMain

    init {
        // One splash per app launch: the rate view counts launches
        prefs.appLaunchesCount = prefs.appLaunchesCount + 1

        // No cached shop windows yet (first start or cleared data): start loading them now,
        // so that the catalog is on its way while the onboarding or the main screen opens
        if (DB.instance().countOrder("sw_order") == 0) {
            DataUpdaterService.startUpdate(app)
        }

        _openMain.value = true
    }
}
