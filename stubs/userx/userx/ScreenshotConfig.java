// Stands in for the UserX SDK's screenshot settings (pro.userx, not served by the registry). The app sets
// none of them, so they keep the SDK's defaults: no masked views and no map capture.
package userx;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScreenshotConfig {
    private static final List<WeakReference<View>> maskedViews = new CopyOnWriteArrayList<>();

    private ScreenshotConfig() {
    }

    public static Context getContext() {
        return SdkConfig.getContext();
    }

    /** Draw views with View.draw rather than PixelCopy. */
    public static boolean isLegacyDrawing() {
        return false;
    }

    /** Views blacked out on screenshots. */
    public static List<WeakReference<View>> getMaskedViews() {
        return maskedViews;
    }

    public static boolean isGoogleMapCaptureEnabled() {
        return false;
    }

    public static int getGoogleMapViewId() {
        return -1;
    }

    public static View getGoogleMapView() {
        return null;
    }

    public static Object getGoogleMap() {
        return null;
    }

    public static long getGoogleSnapshotInterval() {
        return 1000L;
    }

    public static boolean isYandexMapCaptureEnabled() {
        return false;
    }

    public static View getYandexMapView() {
        return null;
    }

    public static long getYandexSnapshotInterval() {
        return 1000L;
    }
}
