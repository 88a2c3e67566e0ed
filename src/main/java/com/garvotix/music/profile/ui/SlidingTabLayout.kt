/*
 * A horizontal scroll view that holds one TabStrip, whose TextView children are the page titles of
 * the attached ViewPager. setViewPager clears the strip, subscribes to page changes and adds one
 * title per adapter page. Each scroll or selection event moves the strip's indicator and scrolls
 * this view so the current tab sits at its left edge. Title colour and size are kept in fields so
 * that titles created later use them, and the setters also restyle the titles that already exist.
 */
package com.garvotix.music.profile.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * A strip of tab titles for a [ViewPager] (after Google's SlidingTabLayout sample): one title per page,
 * a click selects its page, and a line under the selected title follows the scrolling.
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : HorizontalScrollView(context, attrs, defStyle) {

    private val tabStrip = TabStrip(context)
    private var viewPager: ViewPager? = null
    private var titleColor: ColorStateList? = null
    /**
     * The title size in sp. It applies to existing titles through the setter and to every title
     * created later in populateTabStrip.
     */
    private var titleSizeSp = 16

    init {
        isHorizontalScrollBarEnabled = false
        // fillViewport stretches the strip to at least the width of this view when the titles are
        // narrower.
        isFillViewport = true
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /** The colours of the selected-tab line, used in turn per position. */
    fun setSelectedIndicatorColors(vararg colors: Int) {
        tabStrip.indicatorColors = colors
        tabStrip.invalidate()
    }

    fun setTitleColor(colors: ColorStateList) {
        titleColor = colors
        forEachTitle { it.setTextColor(colors) }
    }

    fun setTitleSizeSp(sizeSp: Int) {
        titleSizeSp = sizeSp
        forEachTitle { it.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp.toFloat()) }
    }

    fun setViewPager(pager: ViewPager?) {
        tabStrip.removeAllViews()
        // A null pager clears the titles and returns before the field is written, so the previous
        // pager stays referenced.
        viewPager = pager ?: return
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                tabStrip.onPageScrolled(position, positionOffset)
                scrollToTab(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                selectTitle(position)
                // On selection, offset 0 snaps both the indicator and the scroll position onto the
                // selected tab.
                tabStrip.onPageScrolled(position, 0f)
                scrollToTab(position, 0f)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        populateTabStrip()
    }

    private fun populateTabStrip() {
        val pager = viewPager ?: return
        // Without an adapter no titles are added. Titles are read only once, so later changes to
        // the adapter are not shown until setViewPager runs again.
        val adapter = pager.adapter ?: return
        val padding = (PADDING_DP * resources.displayMetrics.density).toInt()
        for (i in 0 until adapter.count) {
            val title = TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSizeSp.toFloat())
                titleColor?.let { setTextColor(it) }
                // i is fixed for each loop pass, so every title selects its own page.
                setOnClickListener { pager.currentItem = i }
            }
            tabStrip.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        selectTitle(pager.currentItem)
        tabStrip.onPageScrolled(pager.currentItem, 0f)
    }

    private fun selectTitle(position: Int) {
        for (i in 0 until tabStrip.childCount) tabStrip.getChildAt(i).isSelected = i == position
    }

    private fun scrollToTab(position: Int, offset: Float) {
        val tab = tabStrip.getChildAt(position) ?: return
        // Scrolls so the left edge moves between tabs. For example, for a tab at left 0 with width
        // 200, an offset of 0.5 scrolls to 100.
        scrollTo(tab.left + (offset * tab.width).toInt(), 0)
    }

    private inline fun forEachTitle(action: (TextView) -> Unit) {
        for (i in 0 until tabStrip.childCount) (tabStrip.getChildAt(i) as? TextView)?.let(action)
    }

    private class TabStrip(context: Context) : LinearLayout(context) {
        /**
         * Colours are taken in turn by position, modulo the array size. The default holds a single
         * colour, so every tab shares it.
         */
        var indicatorColors: IntArray = intArrayOf(0xFF33B5E5.toInt())
        private val paint = Paint()
        private val indicatorHeight = (INDICATOR_DP * resources.displayMetrics.density).toInt()
        private var selectedPosition = 0
        private var selectionOffset = 0f

        init {
            // A LinearLayout skips onDraw by default, so without this line the indicator would
            // never be drawn.
            setWillNotDraw(false)
        }

        fun onPageScrolled(position: Int, offset: Float) {
            selectedPosition = position
            selectionOffset = offset
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val selected = getChildAt(selectedPosition) ?: return
            var left = selected.left
            var right = selected.right
            val next: View? = getChildAt(selectedPosition + 1)
            // The bar slides toward the next tab. For example, with offset 0.25, the selected tab
            // at 0 to 100 and the next at 100 to 250, left becomes 25 and right becomes 137.
            if (selectionOffset > 0f && next != null) {
                left = (selectionOffset * next.left + (1f - selectionOffset) * left).toInt()
                right = (selectionOffset * next.right + (1f - selectionOffset) * right).toInt()
            }
            // The colour depends only on selectedPosition, so during a swipe the bar keeps the
            // colour of the tab it is leaving.
            paint.color = indicatorColors[selectedPosition % indicatorColors.size]
            // The bar runs along the bottom edge and is indicatorHeight pixels tall; 3 dp at a
            // density of 2.0 is 6 pixels.
            canvas.drawRect(left.toFloat(), (height - indicatorHeight).toFloat(), right.toFloat(), height.toFloat(), paint)
        }
    }

    private companion object {
        const val PADDING_DP = 12
        const val INDICATOR_DP = 3
    }
}
