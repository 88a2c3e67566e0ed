// Stands in for the UserX SDK's request and screen helpers (pro.userx, not served by the registry).
package userx;

import android.content.Context;
import android.content.res.Resources;

import pro.userx.server.model.request.UploadSessionRequest;

public final class RequestEmptyChecker {
    private RequestEmptyChecker() {
    }

    /** True when a session upload would carry nothing. */
    public static boolean isEmpty(UploadSessionRequest request) {
        return request.images.isEmpty() && request.clicks.isEmpty() && request.activities.isEmpty()
                && request.swipes.isEmpty() && request.clientParams.isEmpty() && request.screenNames.isEmpty();
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
