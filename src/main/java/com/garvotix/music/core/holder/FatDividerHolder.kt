/*
 * Divider row for recommendation lists whose height depends on the divider type. FAT makes the
 * divider view 10 dp tall and PLAYER makes it 38 dp, both converted to pixels with the injected
 * Context.
 */
package com.garvotix.music.core.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.FatDividerMultiAdapter
import com.garvotix.music.core.util.Dimens
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FatDividerHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_fatdivider, parent, false)),
    KoinComponent {

    val context: Context by inject()

    val view: View = itemView.findViewById(R.id.divider)

    fun setType(dividerType: FatDividerMultiAdapter.Divider) {
        // Any other type keeps the height from the inflated layout, or from an earlier setType
        // call on a recycled holder.
        when (dividerType) {
            FatDividerMultiAdapter.Divider.FAT -> {
                // The params are read, changed and assigned back because setting layoutParams
                // makes the view request a new layout.
                val layoutParams = view.layoutParams
                layoutParams.height = Dimens.dpToPx(context, 10)
                view.layoutParams = layoutParams
            }
            FatDividerMultiAdapter.Divider.PLAYER -> {
                val layoutParams = view.layoutParams
                layoutParams.height = Dimens.dpToPx(context, 38)
                view.layoutParams = layoutParams
            }
            else -> {
            }
        }
    }

}
