// Stands in for the UserX SDK's overlay drawer (pro.userx, not served by the registry). An overlay is a view
// that the SDK puts on top of an activity's content (tagged OVERLAY_TAG); screenshots draw it over the top window.
package userx;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;

public final class OverlayDrawer {
    public static final String OVERLAY_TAG = "userx_overlay";

    private OverlayDrawer() {
    }

    public static View findOverlay(Activity activity) {
        if (activity == null || activity.getWindow() == null) return null;
        View decor = activity.getWindow().peekDecorView();
        return decor == null ? null : decor.findViewWithTag(OVERLAY_TAG);
    }

    public static void updateOverlay(Activity activity) {
        View overlay = findOverlay(activity);
        if (overlay != null) overlay.postInvalidate();
    }

    public static void drawOverlays(Activity activity, boolean isTopWindow, int[] location, Canvas canvas) {
        if (!isTopWindow) return;
        View overlay = findOverlay(activity);
        if (overlay == null || overlay.getVisibility() != View.VISIBLE) return;
        int[] overlayLocation = new int[2];
        overlay.getLocationInWindow(overlayLocation);
        canvas.save();
        canvas.translate(overlayLocation[0] - location[0], overlayLocation[1] - location[1]);
        overlay.draw(canvas);
        canvas.restore();
    }
}
