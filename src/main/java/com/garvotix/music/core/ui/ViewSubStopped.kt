/*
 * Builds a subscription-status panel from the view_sub_stopped layout and fills its texts for a
 * paused or a stopped state. Koin supplies the theme, preferences and navigation helpers, and the
 * host sets buttonClicked and closeClicked to receive taps. The init block wires the click
 * listeners and tints the background once. The host then calls setType to pick the texts, and the
 * chosen type also decides what a tap on the fade area does.
 */
package com.garvotix.music.core.ui

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.SubPriceType
import com.garvotix.music.core.util.LinkTextViewHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.util.ViewIdGenerator

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ViewSubStopped @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {
    private val themeUtils by inject<ThemeUtils>()
    private val prefs by inject<Prefs>()
    private val nav by inject<Navigation>()
    /**
     * Starts as STOPPED, so a tap on the fade area before any setType call goes to closeClicked.
     */
    private var viewType = Type.STOPPED
    /**
     * Both callbacks are nullable and invoked with ?., so taps do nothing until the host assigns
     * them.
     */
    var buttonClicked: (() -> Unit)? = null
    var closeClicked: (() -> Unit)? = null

    init {
        // Inflated with attachToRoot false, so addView below is what attaches it; it gets a
        // generated id so the constraint set can refer to it.
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.view_sub_stopped, this, false)
        inflatedView.id = ViewIdGenerator.generateViewId()

        val constraintSet = ConstraintSet()
        addView(inflatedView)
        val layout = this as ConstraintLayout
        constraintSet.clone(layout)
        match(constraintSet, inflatedView, this)

        findViewById<RelativeLayout>(R.id.button).setOnClickListener { buttonClicked?.invoke() }
        // In the STOPPED state a tap on the fade area dismisses the panel; in the PAUSED state it
        // acts like the main button.
        findViewById<LinearLayout>(R.id.substatus_fade).setOnClickListener {
            if (viewType == Type.STOPPED) {
                closeClicked?.invoke()
            } else {
                buttonClicked?.invoke()
            }
        }

        findViewById<TextView>(R.id.close).setOnClickListener { closeClicked?.invoke() }
        // SRC_ATOP draws the theme's bg_sub_paused colour over the image's opaque pixels only,
        // keeping its shape.
        findViewById<ImageView>(R.id.substatus_background).setColorFilter(
            themeUtils.getColor(
                context,
                R.attr.bg_sub_paused
            ), PorterDuff.Mode.SRC_ATOP
        )
    }

    /**
     * PAUSED only changes the title, subtitle_2 and button_text, so the logo, subtitle_1 and close
     * views keep their current state. STOPPED also shows the logo and hides subtitle_1.
     */
    fun setType(type: Type) {
        this.viewType = type
        when (type) {
            Type.PAUSED -> {
                findViewById<TextView>(R.id.title).text = context.getString(R.string.sub_pause_title)
                findViewById<TextView>(R.id.subtitle_2).text = context.getString(
                    R.string.sub_pause_subtitle,
                    context.getString(R.string.app_name)
                )
                findViewById<TextView>(R.id.button_text).text = context.getString(R.string.sub_pause_button)
            }

            Type.STOPPED -> {
                findViewById<ImageView>(R.id.logo).visibility = VISIBLE
                // A null user, or a period string that matches none of the three SubPriceType
                // names, gives "", which later selects the title without a period.
                val periodText = when (prefs.user?.currentPeriodTime ?: "") {
                    SubPriceType.DAILY.toString() -> context.getString(R.string.period_name_day)
                    SubPriceType.MONTHLY.toString() -> context.getString(R.string.period_name_month)
                    SubPriceType.ADDON.toString() -> context.getString(R.string.sub_name_addon)
                    else -> ""
                }
                findViewById<TextView>(R.id.subtitle_1).visibility = GONE
                val title =
                    if (BuildConfig.COMPANY == CompanyName.KCELL && prefs.user?.subType == 4 || periodText.isBlank()) {
                        context.getString(R.string.auth_sub_stopped_title_wo_period)
                    } else {
                        context.getString(R.string.auth_sub_stopped_title, periodText)
                    }
                this.findViewById<TextView>(R.id.title).text = title
                val agreementText = context.getString(R.string.auth_sub_stopped_agreement)
                val rulesText = context.getString(R.string.auth_sub_stopped_rules)
                // Tapping the rules link opens the service rules and then closes the panel.
                LinkTextViewHelper.makeLink(context, findViewById(R.id.subtitle_2), agreementText, rulesText) {
                    nav.showServiceRules()
                    closeClicked?.invoke()
                }
                findViewById<TextView>(R.id.button_text).text = context.getString(R.string.confirm)
                this.findViewById<TextView>(R.id.close).text = context.getString(R.string.not_now)
            }
        }
    }

    /**
     * Records connections from all four edges of view to the same edges of parentView in the given
     * set.
     */
    private fun match(constraintSet: ConstraintSet, view: View, parentView: View) {
        constraintSet.connect(view.id, ConstraintSet.TOP, parentView.id, ConstraintSet.TOP)
        constraintSet.connect(view.id, ConstraintSet.START, parentView.id, ConstraintSet.START)
        constraintSet.connect(view.id, ConstraintSet.END, parentView.id, ConstraintSet.END)
        constraintSet.connect(view.id, ConstraintSet.BOTTOM, parentView.id, ConstraintSet.BOTTOM)
    }

    enum class Type {
        PAUSED, STOPPED
    }
}
