/*
 * Plugs a full-width rating card into `MultiAdapter`. It claims `NotificationList` objects, cannot
 * be clicked or selected, and binding only asks the holder to set itself up.
 */
package com.garvotix.music.core.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvotix.music.core.holder.RateViewHolder

/**
 * Адаптер для карточки с предложением оценить приложение
 */
class RateViewAdapter(private val fragment: Fragment) :
    MultiAdapter.Adapter<RateViewHolder, RateViewAdapter.NotificationList> {

    override fun isAdapterForObject(obj: Any) = obj is NotificationList

    /**
     * The holder gets the fragment it is shown in.
     */
    override fun createViewHolder(parent: ViewGroup) = RateViewHolder(parent, fragment)

    override fun getSpanSize(obj: NotificationList, spanCount: Int) = spanCount

    override fun bindViewHolder(holder: RateViewHolder, obj: NotificationList) {
        // Binding does not read the `NotificationList` contents.
        holder.configureView()
    }

    override fun addData(obj: NotificationList?) {
    }

    override fun isClickable(obj: NotificationList) = false

    override fun isSelectableInSelectMode() = false

    override fun onItemClick(obj: NotificationList) {
    }

    /**
     * Being a data class, two instances are equal when their `items` lists are equal.
     */
    data class NotificationList(val items: List<Any>)

}
