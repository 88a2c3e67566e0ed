/*
 * Sorts items by ascending SubPrice amount; any item that is not a SubPrice makes the cast throw.
 */
package com.garvotix.music.profile.ui

import com.garvotix.music.core.data.legacy.entity.SubPrice
import java.util.Comparator
import kotlin.comparisons.compareValues

class FragmentChangeSubscriptionSpecialInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as SubPrice).amount(), (o2 as SubPrice).amount())
    }
}
