// Stands in for DiscreteScrollView's Pivot (com.yarolegovich:discrete-scrollview, not served by the
// registry): a pivot point on one axis of an item view.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * Unlike the library's Pivot, this one has no getAxis().
 */
public class Pivot {
    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;

    private static final int PIVOT_CENTER = -1;
    private static final int PIVOT_MAX = -2;

    private final int axis;
    private final int pivotPoint;

    public Pivot(int axis, int pivotPoint) {
        this.axis = axis;
        this.pivotPoint = pivotPoint;
    }

    public void setOn(View view) {
        if (axis == AXIS_X) {
            view.setPivotX(point(view.getWidth()));
        } else {
            view.setPivotY(point(view.getHeight()));
        }
    }

    private float point(int size) {
        if (pivotPoint == PIVOT_CENTER) return size * 0.5f;
        if (pivotPoint == PIVOT_MAX) return size;
        return pivotPoint;
    }

    public enum X {
        LEFT(0), CENTER(PIVOT_CENTER), RIGHT(PIVOT_MAX);

        private final int pivotPoint;

        X(int pivotPoint) {
            this.pivotPoint = pivotPoint;
        }

        public Pivot create() {
            return new Pivot(AXIS_X, pivotPoint);
        }
    }

    public enum Y {
        TOP(0), CENTER(PIVOT_CENTER), BOTTOM(PIVOT_MAX);

        private final int pivotPoint;

        Y(int pivotPoint) {
            this.pivotPoint = pivotPoint;
        }

        public Pivot create() {
            return new Pivot(AXIS_Y, pivotPoint);
        }
    }
}
