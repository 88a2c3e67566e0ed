// Stands in for the UserX SDK's window root record (pro.userx, not served by the registry): one root view of
// the window manager, with its bounds on screen and its window's layout parameters.
package userx;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

public class WindowRootInfo {
    private final View view;
    private final Rect bounds;
    private final WindowManager.LayoutParams layoutParams;

    public WindowRootInfo(View view, Rect bounds, WindowManager.LayoutParams layoutParams) {
        this.view = view;
        this.bounds = bounds;
        this.layoutParams = layoutParams;
    }

    public View getView() {
        return view;
    }

    public Rect getBounds() {
        return bounds;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public Context getContext() {
        return view.getContext();
    }

    public boolean isActivityWindow() {
        return layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    public boolean isDialogWindow() {
        return layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION;
    }
}
