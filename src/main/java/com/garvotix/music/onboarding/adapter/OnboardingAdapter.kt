/*
 * Builds the onboarding pages once from string and color resources, then gives them to a ViewPager
 * by inflating one layout per position. The companion's prepareElementsCommon resolves all texts
 * and colors up front into PageElement values held in items, and instantiateItem only copies those
 * values into views. The last position is the exit page: it shows the start control instead of the
 * description, and a tap sends a local broadcast that other code can listen for. Background and
 * description styling depend on the build-time company value, and one company gets a left-to-right
 * gradient that continues from page to page.
 */
package com.garvotix.music.onboarding.adapter

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import kotlin.math.floor

/**
 * Implements KoinComponent so the broadcast manager can be taken from Koin with inject() instead
 * of being passed to the constructor.
 */
class OnboardingAdapter(context: Context) : PagerAdapter(), KoinComponent {

    /**
     * Resolved lazily from Koin on first use, which happens only when the last page's start button
     * is clicked.
     */
    private val bm: LocalBroadcastManager by inject()
    /**
     * Built once in the constructor, so the page count and all page content come from this list
     * and are not rebuilt later.
     */
    val items = prepareElementsCommon(context)

    companion object{
        // Action name of the local broadcast fired from the last page, so receivers must register
        // for this exact string.
        const val ACTION_CONTINUE_CLICKED = "ACTION_CONTINUE_CLICKED"

        // Adds pages in display order. With LIFECELL the third entry is skipped, so the pager has
        // four pages instead of five and the former fourth page moves to position 2.
        private fun prepareElementsCommon(context : Context): ArrayList<OnboardingAdapter.PageElement>{
            val list = ArrayList<PageElement>()

            // These are resolved color values, not resource ids, so they can go straight to
            // setTextColor.
            val baseHeaderColor = ContextCompat.getColor(context, R.color.onboarding_text_color)
            val tabColor = ContextCompat.getColor(context, R.color.onboarding_tab_color)

            // Format strings filled in with the operator name and the app name before their
            // elements are built.
            val onboardingHeader2 = context.getString(R.string.onboarding_header_2_custom,
                context.getString(R.string.operator_name))
            val onboardingDescription4 = context.getString(R.string.onboarding_description_4_custom,
                context.getString(R.string.app_name))

            list.add(PageElement(context,
                R.drawable.ic_onboarding_custom_1,
                R.string.onboarding_header_1,
                R.string.onboarding_description_1,
                baseHeaderColor,
                tabColor))
            // Uses the primary constructor because the header is already formatted.
            list.add(PageElement(R.drawable.ic_onboarding_custom_2,
                onboardingHeader2,
                context.getString(R.string.onboarding_description_2),
                baseHeaderColor,
                tabColor))
            if (BuildConfig.COMPANY != CompanyName.LIFECELL) {
                list.add(PageElement(
                    context, R.drawable.ic_onboarding_custom_3,
                    R.string.onboarding_header_3,
                    R.string.onboarding_description_3,
                    baseHeaderColor,
                    tabColor))
            }
            list.add(PageElement(R.drawable.ic_onboarding_custom_4,
                context.getString(R.string.onboarding_header_4_custom),
                onboardingDescription4,
                baseHeaderColor,
                tabColor))
            list.add(PageElement(context,
                R.drawable.ic_onboarding_custom_5,
                R.string.onboarding_header_5,
                R.string.onboarding_description_5,
                baseHeaderColor,
                tabColor))

            return list
        }
    }

    /**
     * Despite their names, headerColorId and tabColorId receive resolved color ints from
     * prepareElementsCommon.
     */
    class PageElement(var pageImageResourceId : Int, var headerString : String, var descriptionString : String, var headerColorId : Int, var tabColorId: Int){
        /**
         * Convenience form that looks up the header and description string ids with the given
         * context.
         */
        constructor(context: Context, pageImageResourceId: Int, headerStringId : Int, descriptionStringId : Int, headerColorId : Int, tabColorId: Int) : this(
            pageImageResourceId,
            context.getString(headerStringId),
            context.getString(descriptionStringId),
            headerColorId,
            tabColorId
        )
    }

    /**
     * instantiateItem returns the page view itself as its key, so a page matches only its own
     * view.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int = items.size

    /**
     * Removes the same view that instantiateItem added and returned as the key.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.onboarding_page, container, false)

        val header = view.findViewById<View>(R.id.header) as TextView
        val description = view.findViewById<View>(tj.megamusic.R.id.description) as TextView
        val pageImage = view.findViewById<View>(R.id.page_image) as ImageView
        val startListeningButton = view.findViewById<View>(R.id.start_listening_button) as ImageView
        val startListeningTextView = view.findViewById<View>(R.id.start_listening_textview) as TextView

        // The exit page hides the description and never sets its text, so the final element's
        // description string is not shown. With five pages this is position 4.
        if(position == count - 1) {
            startListeningButton.visibility = View.VISIBLE
            startListeningTextView.visibility = View.VISIBLE
            description.visibility = View.GONE

            // The click only broadcasts, and whatever receives ACTION_CONTINUE_CLICKED decides
            // what happens next.
            startListeningButton.setOnClickListener {
                bm.sendBroadcast(Intent(ACTION_CONTINUE_CLICKED))
            }
        }
        else{
            startListeningButton.visibility = View.GONE
            startListeningTextView.visibility = View.GONE
            description.visibility = View.VISIBLE
            description.text = items[position].descriptionString
        }
        // Header text, header color and image are set for every page, including the last.
        header.text = items[position].headerString
        header.setTextColor(items[position].headerColorId)
        pageImage.setImageResource(items[position].pageImageResourceId)

        // Each listed branch resets the description alpha to 1 and sets its text color. Companies
        // not listed keep the layout's own styling.
        when (BuildConfig.COMPANY) {
            CompanyName.MEGAFON -> {
                view.setBackgroundColor(
                    ContextCompat.getColor(
                        container.context,
                        R.color.onboarding_background_color
                    )
                )
                description.alpha = 1f
                description.setTextColor(
                    ContextCompat.getColor(
                        container.context,
                        android.R.color.white
                    )
                )
            }
            CompanyName.TCELL, CompanyName.ZETMOBILE -> {
                description.alpha = 1f
                description.setTextColor(
                    ContextCompat.getColor(
                        container.context,
                        android.R.color.white
                    )
                )
            }
            CompanyName.LIFECELL -> {
                description.alpha = 1f
                description.setTextColor(
                    ContextCompat.getColor(
                        container.context,
                        android.R.color.black
                    )
                )
                view.setBackgroundColor(
                    ContextCompat.getColor(
                        container.context,
                        R.color.onboarding_background_color
                    )
                )
            }
            CompanyName.KCELL -> {
                description.alpha = 1f
                description.setTextColor(
                    ContextCompat.getColor(
                        container.context,
                        android.R.color.white
                    )
                )
                // This solid color is replaced by the gradient assigned at the end of this branch.
                view.setBackgroundColor(
                    ContextCompat.getColor(
                        container.context,
                        R.color.blue
                    )
                )

                val color1 = ContextCompat.getColor(
                    container.context,
                    R.color.white
                )

                // Three stops spread over five page widths, so each segment between two stops
                // spans 5 / 2 = 2.5 pages.
                val colors =
                    listOf(
                        ContextCompat.getColor(
                            container.context,
                            R.color.onboarding_color_kcell_1
                        ),
                        ContextCompat.getColor(
                            container.context,
                            R.color.onboarding_color_kcell_2
                        ),
                        ContextCompat.getColor(
                            container.context,
                            R.color.onboarding_color_kcell_3
                        )
                    )

                // Each page shows a slice of one continuous gradient spread across the pages
                val partSize = 5.toFloat() / (colors.size - 1)

                // Left edge of the page in segment units. For example, position 2 gives 2 / 2.5 =
                // 0.8, so the left color is colors[0] blended 0.8 toward colors[1].
                val startPartPos = position / partSize
                val color1StartPart = startPartPos.toInt()
                val color1EndPart = color1StartPart + 1

                // The right edge uses the next position, so each page's right color equals the
                // next page's left color. For example, position 2 gives 3 / 2.5 = 1.2, so the
                // right color is colors[1] blended 0.2 toward colors[2].
                val endPartPos = (position + 1) / partSize
                val color2StartPart = endPartPos.toInt()
                val color2EndPart = color2StartPart + 1

                // getOrNull keeps indices past the list from throwing. With five pages every start
                // index lies within 0..2, so the white fallback is not reached.
                val color1Start = colors.getOrNull(color1StartPart) ?: color1
                val color1End = colors.getOrNull(color1EndPart) ?: colors.last()

                val color2Start = colors.getOrNull(color2StartPart) ?: color1
                // At position 4 the right edge is 5 / 2.5 = 2.0, index 3 is missing and
                // colors.last() is used, and the fraction 0 yields colors[2] exactly.
                val color2End = colors.getOrNull(color2EndPart) ?: colors.last()

                // The fractional part of the edge position is the blend weight between the two
                // neighbouring stops.
                val blendedColor1 =
                    ColorUtils.blendARGB(
                        color1Start,
                        color1End,
                        startPartPos - floor(startPartPos.toDouble()).toFloat()
                    )
                val blendedColor2 =
                    ColorUtils.blendARGB(
                        color2Start,
                        color2End,
                        endPartPos - floor(endPartPos.toDouble()).toFloat()
                    )

                // Puts the two blended colors at the view's left and right edges, so swiping
                // across pages shows one unbroken gradient.
                val gd = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(blendedColor1, blendedColor2)
                )

                view.background = gd
            }
            else -> {}
        }

        // The pager needs the view added to the container here. Returning it makes it the key
        // later passed to isViewFromObject and destroyItem.
        container.addView(view)
        return view
    }
}
