/*
 * Sorts IName entities alphabetically, ignoring case, and reverses the order when desc is true;
 * both names must be non-null because they are compared directly.
 */
package com.garvotix.music.core.data.legacy.comparators;

import com.garvotix.music.core.data.legacy.entity.IName;

import java.util.Comparator;

public class ComparatorByName implements Comparator<IName> {

    boolean desc = false;

    public ComparatorByName() {
    }

    public ComparatorByName(boolean desc) {
        this.desc = desc;
    }

    @Override
    public int compare(IName object1, IName object2) {
        int sign = object1.getName().compareToIgnoreCase(object2.getName());
        return desc ? sign * -1 : sign;

    }
}
