/*
 * Runs a two-step picker where the user chooses genres and then artists, driven by a view model
 * whose LiveData values decide which step is shown, whether the preloader is visible and when the
 * activity closes. onCreate applies the theme, inflates the layout and then observes
 * currentScreen, result and state. Each step reuses the same button, toolbar and RecyclerView,
 * giving them a new adapter and new list observers. Any result other than STARTED closes the
 * screen, after a recommendation refresh on success or an error message otherwise.
 */
package com.garvotix.music.recommendations.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityAppCompatBase
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.recommendations.adapter.ArtistAdapter
import com.garvotix.music.recommendations.adapter.GenreAdapter
import com.garvotix.music.recommendations.vm.VmActivitySelectGenres
import com.google.firebase.analytics.FirebaseAnalytics

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

class ActivitySelectGenres : ActivityAppCompatBase() {
    enum class Result {
        STARTED, SUCCESS, CANNOT_GET_PREFERENCES, CANNOT_GET_PEOPLE_BY_GENRES,
        CANNOT_SEND_PREFERENCES, BACK_PRESSED
    }

    private val vm: VmActivitySelectGenres by viewModel()
    private val prefs: Prefs by inject()
    private val context: Context by inject()
    private val internetModeUtils: InternetModeUtils by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so the inflated views pick it up; any value other
        // than "light" falls back to the dark theme.
        when (prefs.theme) {
            "light" -> setTheme(R.style.AppTheme_Light)
            else -> setTheme(R.style.AppTheme_Dark)
        }

        setContentView(R.layout.activity_select_genres)

        // A null screen and any screen other than the two listed leave the current views
        // unchanged.
        vm.currentScreen.observe(this, { screen ->
            if (screen != null)
                when (screen) {
                    VmActivitySelectGenres.Screen.SELECT_GENRES -> showSelectGenresFragment()
                    VmActivitySelectGenres.Screen.SELECT_ARTISTS -> showSelectArtistsFragment()
                    else -> { }
                }
        })

        vm.result.observe(this, {
            val result = vm.result.value

            // STARTED is ignored. Every other result closes the activity: SUCCESS first starts a
            // refresh, and failures show a toast with the enum name unless
            // showInternetModeToastIfNeed returns true.
            if (result != null && result != Result.STARTED) {
                if (result == Result.SUCCESS) {
                    vm.launchRecommendationRefresh()
                } else {
                    if (!internetModeUtils.showInternetModeToastIfNeed()) {
                        Toast.makeText(this, "Error: ${result.name}", Toast.LENGTH_SHORT).show()
                    }
                }
                finish()
            }
        })

        vm.state.observe(this, {
            // The preloader is visible only in the three working states and hidden for every other
            // state, including null.
            findViewById<ProgressBar>(R.id.preloader).visibility = when (vm.state.value) {
                VmActivitySelectGenres.State.PREPARING_GENRES -> View.VISIBLE
                VmActivitySelectGenres.State.PREPARING_ARTISTS -> View.VISIBLE
                VmActivitySelectGenres.State.COMPLETING -> View.VISIBLE
                else -> View.GONE
            }
        })

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_arrow_20dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener{ onBackPressed() }
    }

    /**
     * The toolbar's back arrow also calls this, so leaving early by either route still starts a
     * recommendation refresh.
     */
    override fun onBackPressed() {
        vm.launchRecommendationRefresh()
        super.onBackPressed()
    }

    private fun showSelectArtistsFragment() {
        findViewById<TextView>(R.id.select_button_text).text = getString(R.string.button_done)
        findViewById<RelativeLayout>(R.id.select_button).setOnClickListener { vm.acceptSelectedArtists() }
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.toolbar_title_artists)

        // Artist taps pass true to switchSelection, while genre taps pass false, which tells the
        // view model which list the item belongs to.
        val adapter = ArtistAdapter { vm.switchSelection(it, true) }
        val gridLayoutManager = GridLayoutManager(this, 3)

        // View types 0 and 2 take the whole row, the rest one column
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The grid has three columns, so a type 0 or type 2 item fills a whole row by itself,
            // while three items of any other type share one row.
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItemViewType(position)) {
                    0 -> 3
                    2 -> 3
                    else -> 1
                }
            }
        }

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // A limit of zero for view type 0 keeps holders of that type out of the shared
        // recycled-view pool, so they are created anew instead of being reused.
        findViewById<RecyclerView>(R.id.recycler_view).recycledViewPool.setMaxRecycledViews(0,0)

        // A null list is replaced by an empty one, so the adapter never receives null. Each change
        // redraws the whole list.
        vm.artists.observe(this, {
            adapter.items = (vm.artists.value ?: arrayListOf())
            adapter.notifyDataSetChanged()
        })
        vm.selectedArtists.observe(this, {
            adapter.itemsSelected = (vm.selectedArtists.value ?: arrayListOf())
            adapter.notifyDataSetChanged()
        })

        // The same constant is passed as both the screen name and the class override in Analytics.
        FirebaseAnalytics.getInstance(context).setCurrentScreen(this, FRAGMENT_SELECT_ARTISTS_NAME,
                FRAGMENT_SELECT_ARTISTS_NAME)
    }

    private fun showSelectGenresFragment() {
        findViewById<TextView>(R.id.select_button_text).text = getString(R.string.recommendations_genres_button_select_artists)
        findViewById<RelativeLayout>(R.id.select_button).setOnClickListener { vm.sendSelectedGenres() }
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.toolbar_title_genres)

        val adapter = GenreAdapter { vm.switchSelection(it, false) }
        val gridLayoutManager = GridLayoutManager(this, 3)

        // View types 0 and 2 take the whole row, the rest one column
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItemViewType(position)) {
                    0 -> 3
                    2 -> 3
                    else -> 1
                }
            }
        }

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = gridLayoutManager
        // Existing genres are loaded before the adapter is attached, so the first layout already
        // shows them. The observer below then keeps the list up to date.
        adapter.items = (vm.genres.value ?: arrayListOf())
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        vm.genres.observe(this,{
            adapter.items = (vm.genres.value ?: arrayListOf())
            adapter.notifyDataSetChanged()
        })
        vm.selectedGenres.observe(this,{
            adapter.itemsSelected = (vm.selectedGenres.value ?: arrayListOf())
            adapter.notifyDataSetChanged()
        })

        FirebaseAnalytics.getInstance(context).setCurrentScreen(this, FRAGMENT_SELECT_GENRES_NAME,
                FRAGMENT_SELECT_GENRES_NAME)

    }

    companion object {
        /**
         * These labels identify the two steps in Analytics.
         */
        private const val FRAGMENT_SELECT_GENRES_NAME = "SelectGenres"
        private const val FRAGMENT_SELECT_ARTISTS_NAME = "SelectArtists"
    }
}
