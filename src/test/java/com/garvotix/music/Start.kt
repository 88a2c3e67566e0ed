package com.garvotix.music

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.garvotix.music.catalog.adapter.CatalogNewsAdapter
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.data.legacy.entity.ShopWindowWithItems
import com.garvotix.music.onboarding.ui.ActivityOnboarding
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the program as Robolectric hosts it: the backend stand-in, then the manifest's LAUNCHER activity with the
 * real App; prints the texts that each screen shows and writes its picture under target/ (a first start shows the
 * onboarding, passes it, then runs the jobs handed to the job scheduler and shows the main screen once its catalog has loaded).
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
class Start {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // The backend is set up once, before any activity of this class starts and sends
            // requests.
            AppRun.backend()
        }
    }

    @Test
    fun start() {
        val chain = AppRun.launch()
        println("Started: " + chain.joinToString(" > ") { it.javaClass.simpleName })
        // The last activity in the chain is the one on top.
        var activity = chain.last()
        if (activity is ActivityOnboarding) {
            // a first start: show the onboarding, then pass it as its user would, with the last page's button
            show(activity, "target/onboarding.png")
            val pager = activity.findViewById<ViewPager>(R.id.onboarding_pager)
            // Jumps straight to the last page, the one that holds the start button.
            pager.currentItem = pager.adapter!!.count - 1
            // After idling, the pager holds pages near the last one as children; single() below
            // fails unless exactly one of their start buttons is visible.
            AppRun.idle()
            (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.start_listening_button) }
                .single { it.visibility == View.VISIBLE }.performClick()
            AppRun.idle()
            // With the onboarding passed, the activity before it in the chain is the screen to
            // look at; the chain must hold at least two activities.
            activity = chain[chain.size - 2]
        }
        // the jobs the program handed to the job scheduler (the data update among them) run, as the system would
        AppRun.runJobs()
        val catalog = activity.findViewById<RecyclerView>(R.id.recycler_view)
        fun items() = (catalog.adapter as MultiAdapter).items
        // Loaded means the list holds both a news albums list and a shop window; check fails the
        // run with this message otherwise.
        check(AppRun.until { items().any { it is CatalogNewsAdapter.AlbumsList } && items().any { it is ShopWindowWithItems } }) { "the catalog did not load" }
        show(activity, "target/screen.png")
    }

    private fun show(activity: Activity, png: String) {
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        AppRun.texts(root).forEach { println("  $it") }
        // A view not yet laid out can measure 0, which createBitmap rejects, so each side is at
        // least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so quality 100 has no effect; the file is overwritten on each run.
        File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${File(png).absolutePath}")
    }
}
