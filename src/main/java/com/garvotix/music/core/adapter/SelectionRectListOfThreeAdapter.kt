/*
 * Groups the selection list into pages of three, one RecyclerView row per page, and fills each
 * page by building a SelectionRectItemHolder for every selection in that slice. The item height is
 * measured once in init, so each page can get a fixed height before its children exist. Every page
 * is sized for min(total, 3) items, so a short last page keeps the height of a full one.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.holder.SelectionRectItemHolder
import com.garvotix.music.core.util.Dimens
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import tj.megamusic.R

/**
 * Адаптер списка сборок, разбитого на страницы по [pageSize] сборки.
 */
class SelectionRectListOfThreeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {
    private val context: Context by inject()

    private val pageSize = 3

    val items: MutableList<Selection> = mutableListOf()

    /**
     * Spacing between selections in pixels. It reads context during construction, which works
     * because the injected context property is declared above it.
     */
    private val bottomMargin = Dimens.dpToPx(context, 15)

    private val selectionItemHeight: Int

    /**
     * Runs after the property initialisers above, so context and bottomMargin are already set. The
     * holder class keeps the measured height.
     */
    init {
        SelectionRectItemHolder.measureItemIfNeed(context)
        selectionItemHeight = SelectionRectItemHolder.getItemHeight()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SelectionsPageHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With no items, getItemCount still reports one page, and this guard leaves that page
        // unbound.
        if (items.size == 0) return

        // For example, the third page of 7 items takes subList(6, 7), which is a view of items
        // rather than a copy.
        val selections = items.subList(
            pageSize * position,
            Math.min(pageSize * (position + 1), items.size)
        )
        (holder as SelectionsPageHolder).setSelections(selections)
    }

    override fun getItemCount(): Int {
        // Ceiling division: 7 items give 6 / 3 + 1 = 3 pages. With 0 items, Kotlin truncates -1 /
        // 3 to 0, which gives one page.
        return (items.size - 1) / pageSize + 1
    }

    private fun getStub(): View {
        return View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.height = bottomMargin
        }
    }

    /**
     * Класс вью-холдер для страниицы списка сборок
     */
    private inner class SelectionsPageHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                com.garvotix.music.R.layout.item_catalog_selection_list_page,
                parent,
                false
            )
        ) {
        private val selectionsLayout = itemView.findViewById<LinearLayout>(R.id.selections)

        init {
            updateHeight()
        }

        private fun updateHeight() {
            val count = minOf(items.size, pageSize)

            selectionsLayout.apply {
                // With 3 or more items, count is 3 and the height is three item heights plus two
                // margins. With no items the height is 0.
                layoutParams.height = (selectionItemHeight * count) + (bottomMargin * (count - 1).coerceAtLeast(0))
            }
        }

        /**
         * Встановить вьюх-холдерам данные о сборках
         * @param selections - список данных о сборках
         */
        fun setSelections(selections: List<Selection>) {
            updateHeight()
            // Clearing first stops a recycled page from stacking the previous page's selections
            // under the new ones.
            selectionsLayout.removeAllViews()

            selections.forEach {
                SelectionRectItemHolder(selectionsLayout).apply {
                    selection = it
                    selectionsLayout.addView(itemView)
                }
                // A spacer of bottomMargin height follows each selection, including the last one.
                selectionsLayout.addView(getStub())
            }
        }
    }
}
