/*
 * Base holder for selection items: the selection setter stores the value and then calls
 * updateData, whatever the value is.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.Selection

abstract class BaseSelectionHolder(view: View) : RecyclerView.ViewHolder(view) {
    var selection: Selection? = null
        set(value) {
            field = value
            updateData()
        }

    abstract fun updateData()
}
