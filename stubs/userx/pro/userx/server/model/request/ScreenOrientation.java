// Stands in for the UserX SDK's ScreenOrientation (pro.userx, not served by the registry).
package pro.userx.server.model.request;

import android.content.Context;
import android.content.res.Configuration;

public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE;

    public static ScreenOrientation of(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LANDSCAPE : PORTRAIT;
    }
}
