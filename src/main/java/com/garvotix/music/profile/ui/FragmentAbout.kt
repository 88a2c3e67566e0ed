/*
 * Shows a three-page about screen with a back-navigating toolbar, theme-coloured tabs and a
 * ViewPager whose pages render HTML text held by the view model. The view model's aboutState
 * drives the screen: LOADING shows the progress bar, READY attaches a fresh Adapter and binds the
 * tabs to the pager, and ERROR shows the load-error view. Loading starts once the view is created.
 * It starts again when retry is tapped, and again when the shared connectivity state becomes
 * CONNECTED while the last load is in ERROR.
 */
package com.garvotix.music.profile.ui

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ViewLoadError
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.profile.vm.VmFragmentAbout
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentAbout : Fragment(), KoinComponent {
    private val prefs: Prefs by inject()
    /**
     * Injected context used for one theme colour and for every dp-to-pixel conversion in the
     * pages.
     */
    private val currContext: Context by inject()
    private val vm: VmFragmentAbout by inject()
    /**
     * Obtained from the host activity, so the connectivity state is shared with other fragments of
     * that activity.
     */
    private val vmNoInternet: VmNoInternet by sharedViewModel()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With only three pages, a limit of 3 keeps every page alive once it has been built, so
        // switching tabs never re-inflates HTML.
        requireView().findViewById<ViewPager>(R.id.about_pager).offscreenPageLimit = 3

        // Order matters: the first matching state wins, so selected is listed before not-selected,
        // and index i pairs with colors[i].
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(-android.R.attr.state_selected)
        )
        val colors: IntArray
        // Any theme value other than exactly "light", including null, gets the dark palette.
        if (prefs.theme == "light") {
            colors = intArrayOf(
                ContextCompat.getColor(currContext, R.color.light_navActive),
                ContextCompat.getColor(view.context, R.color.light_navInactive)
            )

            requireView().findViewById<SlidingTabLayout>(R.id.about_tabs)
                .setSelectedIndicatorColors(ContextCompat.getColor(view.context, R.color.light_background))
        } else {
            colors = intArrayOf(
                ContextCompat.getColor(view.context, R.color.dark_navActive),
                ContextCompat.getColor(view.context, R.color.dark_navInactive)
            )

            requireView().findViewById<SlidingTabLayout>(R.id.about_tabs)
                .setSelectedIndicatorColors(ContextCompat.getColor(view.context, R.color.dark_background))
        }

        // Selected tab titles use the active colour (colors[0]) and all others use the inactive
        // one (colors[1]).
        requireView().findViewById<SlidingTabLayout>(R.id.about_tabs).setTitleColor(ColorStateList(states, colors))
        requireView().findViewById<SlidingTabLayout>(R.id.about_tabs).setTitleSizeSp(24)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_arrow_20dp)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // Bound to the view lifecycle so updates stop after the view is destroyed; null states are
        // ignored.
        vm.aboutState.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            when(it) {
                VmFragmentAbout.AboutState.LOADING -> {
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                    requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                }
                VmFragmentAbout.AboutState.READY -> {
                    // A new adapter on each READY makes the pager rebuild its pages from the
                    // current htmlTexts instead of keeping stale ones.
                    val adapter = Adapter()
                    requireView().findViewById<ViewPager>(R.id.about_pager).adapter = adapter
                    (requireView().findViewById(R.id.about_tabs) as SlidingTabLayout).setViewPager(
                            requireView().findViewById(
                                    R.id.about_pager
                            )
                    )
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                }
                VmFragmentAbout.AboutState.ERROR -> {
                    requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    requireView().findViewById<ViewLoadError>(R.id.no_internet).show()
                }
            }
        })
        // The first load is kicked off here, and its progress and result reach the screen through
        // the aboutState observer registered above.
        vm.loadAbout()

        requireView().findViewById<ViewLoadError>(R.id.no_internet).setRetryClickListener {
            vm.loadAbout()
        }

        // Every connectivity change refreshes the error view, but a reload happens only if the
        // last load failed, so a loaded or loading screen is not restarted.
        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer {
            val e = requireView().findViewById<ViewLoadError>(R.id.no_internet)
            e.refresh(it)
            if (it == VmNoInternet.ConnectionMode.CONNECTED
                    && vm.aboutState.value == VmFragmentAbout.AboutState.ERROR) {
                requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                vm.loadAbout()
            }
        })
    }

    /**
     * Always three pages, and page i shows vm.htmlTexts[i], so htmlTexts needs at least three
     * entries before READY is emitted.
     */
    private inner class Adapter : PagerAdapter() {
        override fun getCount(): Int {
            return 3
        }

        /**
         * If the fragment has no context or the position is out of range, the title falls back to
         * "Title <position>", e.g. "Title 1" for position 1.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> {
                    context?.getString(R.string.about_opportunities)
                }
                1 -> {
                    context?.getString(R.string.about_questions)
                }
                2 -> {
                    context?.getString(R.string.about_terms)
                }
                else -> null
            } ?: "Title $position"
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val text = TextView(context)

            // API 24 and above pass FROM_HTML_MODE_COMPACT; older versions use the single-argument
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text.text = (Html.fromHtml(
                        vm.htmlTexts.get(position),
                        Html.FROM_HTML_MODE_COMPACT
                ))
            } else {
                text.text = (Html.fromHtml(vm.htmlTexts.get(position)))
            }

            // The ScrollView lets long text scroll, and it is both the child added to the
            // container and the key returned to the pager.
            val scroller = ScrollView(context)
            text.setPadding(
                    Dimens.dpToPx(currContext, 10),
                    Dimens.dpToPx(currContext, 10),
                    Dimens.dpToPx(currContext, 10),
                    Dimens.dpToPx(currContext, 10)
            )
            scroller.addView(text)
            container.addView(scroller)
            return scroller
        }

        /**
         * The key returned by instantiateItem is the page view itself, so an equality check
         * identifies it.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Pages are ScrollViews created in instantiateItem
            container.removeView(obj as View)
            (obj as? WebView)?.destroy()
        }
    }

    companion object {
        /**
         * Attaches an empty argument bundle; the fragment reads no arguments.
         */
        fun newInstance(): FragmentAbout {
            val args = Bundle()

            val instance = FragmentAbout()
            instance.arguments = args
            return instance
        }
    }
}
