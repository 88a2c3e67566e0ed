// Stands in for the UserX SDK's Bounds (pro.userx, not served by the registry): a view's rectangle on screen.
package pro.userx;

import android.graphics.Rect;

import userx.SerializedField;

public class Bounds {
    @SerializedField(value = "left")
    private int left;
    @SerializedField(value = "top")
    private int top;
    @SerializedField(value = "right")
    private int right;
    @SerializedField(value = "bottom")
    private int bottom;

    public Bounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Bounds(Rect rect) {
        this(rect.left, rect.top, rect.right, rect.bottom);
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
