/*
 * Sorts IOrder entities by their getOrder() value, ascending by default or descending when
 * constructed with desc set to true.
 */
package com.garvotix.music.core.data.legacy.comparators;

import com.garvotix.music.core.data.legacy.entity.IOrder;

import java.util.Comparator;

public class ComparatorByOrder implements Comparator<IOrder> {

    private boolean desc;

    public ComparatorByOrder() {
    }

    public ComparatorByOrder(boolean desc) {
        this.desc = desc;
    }

    @Override
    public int compare(IOrder object1, IOrder object2) {

        // Equal orders leave sign at 0, so they stay equal whether or not desc is set.
        int sign = 0;
        if (object1.getOrder() > object2.getOrder()) {
            sign = 1;
        }
        if (object1.getOrder() < object2.getOrder()) {
            sign = -1;
        }

        if (desc) {
            sign = sign * -1;
        }
        return sign;
    }
}
