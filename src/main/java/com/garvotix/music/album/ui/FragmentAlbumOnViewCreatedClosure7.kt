/*
 * Scrolls the album screen to a given track and flashes that track's row when the observed track
 * id changes. The id is matched against the adapter items to get a row index. The listener then
 * waits for the recycler's next global layout, so that measured positions are current. After a
 * further 200 ms it smooth-scrolls the main NestedScrollView so the row sits near the vertical
 * centre. It then animates the row's background from the accent colour to the background colour.
 * The index is captured by both nested callbacks and is not re-read after the list changes.
 */
package com.garvotix.music.album.ui

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R

internal class FragmentAlbumOnViewCreatedClosure7(private val album: FragmentAlbum, private val rootView: View) : Observer<Int> {
    override fun onChanged(t: Int?) {
        // Stays -1 when t is null or no item has that id, and the scroll below still runs with
        // that value.
        var trackPosition = -1
        for (i in 0 until album.trackLargeAdapter.items.size) {
            val track = album.trackLargeAdapter.items[i]
            if (t != null && track.id == t) {
                trackPosition = i
                break
            }
        }
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val itemAlbum = album.trackLargeAdapter.itemSize().second
                val recycler = album.requireView().findViewById<RecyclerView>(R.id.recycler_view)
                if (recycler != null) {
                    val fromTop: Int = recycler.y.toInt()
                    val mainNestedScrollViewObj: NestedScrollView = album.requireView().findViewById(R.id.main)
                    val h: Int = mainNestedScrollViewObj.measuredHeight
                    Handler().postDelayed({
                        val mainNestedScrollView = (album.view ?: return@postDelayed).findViewById<NestedScrollView>(R.id.main)
                        // Centres the row: with fromTop 300, trackPosition 4, itemAlbum 100 and h
                        // 1000, the target is 300 + 400 - 450 = 250. The row then spans 700..800,
                        // and its middle (750) matches the middle of the visible 250..1250 window.
                        mainNestedScrollView?.smoothScrollTo(0, fromTop + (trackPosition * itemAlbum) - (h - itemAlbum) / 2)
                        album.context?.also { ctx ->
                            val recycler2 = album.requireView().findViewById<RecyclerView>(R.id.recycler_view)
                            // Only a row that currently has a bound view holder is flashed;
                            // otherwise nothing is animated.
                            recycler2?.findViewHolderForAdapterPosition(trackPosition)?.itemView?.also { view ->
                                ObjectAnimator.ofObject(
                                    view,
                                    "backgroundColor",
                                    ArgbEvaluator(),
                            album.themeUtils.getColor(ctx, R.attr.colorAccent),
                            album.themeUtils.getColor(ctx, R.attr.backgroundColor),
                                ).apply {
                                    startDelay = 200
                                    duration = 500
                                    // With one repeat the colour sweep plays twice after the 200
                                    // ms start delay, taking about one second in all.
                                    repeatCount = 1
                                }.start()
                            }
                        }
                    }, 200)
                }
            }
        }
        album.requireView().findViewById<RecyclerView>(R.id.recycler_view)?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }
}
