/*
 * Orders IId entities either by their raw id or, when built with a list of ids, by each id's
 * position in that list. The desc flag reverses the result, but the list constructor leaves it
 * false.
 */
package com.garvotix.music.core.data.legacy.comparators;

import android.util.SparseArray;

import com.garvotix.music.core.data.legacy.entity.IId;

import java.util.Comparator;
import java.util.List;

public class ComparatorById implements Comparator<IId> {

    boolean desc = false;

    public ComparatorById() {
    }

    public ComparatorById(boolean desc) {
        this.desc = desc;
    }

    /**
     * Maps each id to its index in the list; for example, [30, 10, 20] gives 30 to 0, 10 to 1 and
     * 20 to 2, so 10 sorts before 20.
     */
    public ComparatorById(List<Integer> ids) {
        order = new SparseArray<>();
        for (int i = 0; i < ids.size(); i++) {
            order.append(ids.get(i), i);
        }
    }

    SparseArray<Integer> order;

    @Override
    public int compare(IId object1, IId object2) {
        final int o1;
        final int o2;
        if (order != null) {
            // An id that is not in the list counts as position 0, so it ties with the first listed
            // id.
            Integer a = order.get(object1.getId());
            Integer b = order.get(object2.getId());
            o1 = a != null ? a : 0;
            o2 = b != null ? b : 0;
        } else {
            o1 = object1.getId();
            o2 = object2.getId();
        }

        int sign = 0;

        if (o1 < o2) sign = -1;
        else if (o1 != o2) sign = 1;

        return desc ? sign * -1 : sign;
    }
}
