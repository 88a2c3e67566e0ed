package com.garvotix.music.recommendations.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.AppRun
import com.garvotix.music.R
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.DataTestEnv
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.runUpdater
import com.garvotix.music.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ActivitySelectGenresTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppRun.backend()
        }
    }

    private fun items(recycler: RecyclerView, id: Int) =
        (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<View>(id) }

    @Test
    fun aGuestIsSentToSignIn() {
        val main = AppRun.launch()[1]
        KoinJavaComponent.get(Navigation::class.java).showSelectGenres()
        AppRun.idle()
        assertEquals(ActivityAuth::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
