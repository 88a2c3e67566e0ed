/*
 * Supplies a RecyclerView with one SelectionRectItemHolder per Selection in items, binding the
 * selection at the matching position. It also exposes a shared ItemDecoration whose spacing
 * depends on the host list. The decoration starts from dp offsets, picks a case by whether an
 * adapter is set, by LinearLayoutManager orientation or by a DiscreteScrollView host, and finally
 * writes the values into outRect in a swapped order.
 */
package com.garvotix.music.core.adapter

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.holder.SelectionRectItemHolder
import com.garvotix.music.core.util.Dimens
import com.yarolegovich.discretescrollview.DiscreteScrollView
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class SelectionRectListAdapter : RecyclerView.Adapter<SelectionRectItemHolder>(), KoinComponent {
    /**
     * Callers fill this list directly, and the adapter sends no notify calls of its own, so any
     * change needs a notify call from the caller.
     */
    val items: MutableList<Selection> = mutableListOf()

    private val context: Context by inject()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SelectionRectItemHolder(parent)

    override fun onBindViewHolder(holder: SelectionRectItemHolder, position: Int) { holder.selection = items[position] }

    override fun getItemCount() = items.size

    companion object {
        /**
         * Lives in the companion and keeps no state, so every list that adds it shares the same
         * instance.
         */
        val itemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Порядок в outRect: top — левый отступ, bottom — верхний, right — правый, left — нижний
                var top = Dimens.dpToPx(view.context, 10 * 2)
                var bottom = Dimens.dpToPx(view.context, 10)
                val w = Dimens.dpToPx(view.context, 5)
                var right = 0
                var left = 0

                val position = parent.getChildAdapterPosition(view)
                val adapter = parent.adapter
                // Without an adapter, all four variables end up zero, so no spacing is added.
                if (adapter == null) {
                    top = 0
                    bottom = 0
                } else {
                    when {
                        parent.layoutManager is LinearLayoutManager -> {
                            val orientation =
                                (parent.layoutManager as LinearLayoutManager?)?.orientation

                            when {
                                orientation == RecyclerView.VERTICAL -> {
                                    // Vertical example: the left and right insets become 20dp and
                                    // the top inset 10dp, and only the last row also gets a 10dp
                                    // bottom inset.
                                    left = if (position == adapter.itemCount - 1) bottom else 0
                                    right = top
                                }
                                // Horizontal: there is no top or bottom inset, the first item
                                // alone gets a 5dp left inset, and every item except the last gets
                                // 10dp on the right.
                                orientation == RecyclerView.HORIZONTAL -> {
                                    right = if (position == adapter.itemCount - 1) 0 else bottom
                                    bottom = 0
                                    top = if (position == 0) w else 0
                                }
                                else -> {
                                    right = 0
                                    bottom = 0
                                    top = 0
                                }
                            }
                        }
                        // This case is reached only when the layout manager is not a
                        // LinearLayoutManager, and it gives 10dp left and top insets with nothing
                        // on the right or bottom.
                        parent is DiscreteScrollView -> {
                            right = 0
                            top = bottom
                        }
                        else -> {
                            top = 0
                            bottom = 0
                        }
                    }
                }

                // The indexing syntax calls Rect.set(left, top, right, bottom) with these four
                // values in the order written, which is why the variables carry the swapped
                // meanings given above.
                outRect[top, bottom, right] = left
            }

        }
    }
}
