/*
 * Base holder for people items: each assignment of people, null included, stores the value and
 * then calls updateData.
 */
package com.garvotix.music.core.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.core.data.legacy.entity.People

abstract class BasePeopleHolder(view: View) : RecyclerView.ViewHolder(view) {
    var people: People? = null
        set(value) {
            field = value
            updateData()
        }

    abstract fun updateData()
}
