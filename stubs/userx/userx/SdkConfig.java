// Stands in for the UserX SDK's settings (pro.userx, not served by the registry): what UserX.init and the
// app set, read by the SDK's workers and helpers.
package userx;

import android.content.Context;

public final class SdkConfig {
    private static volatile Context context;
    private static volatile String apiKey = "";
    private static volatile String userId;
    private static volatile boolean screenRecording = true;

    private SdkConfig() {
    }

    public static void init(Context context, String apiKey) {
        SdkConfig.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SdkConfig.apiKey = apiKey == null ? "" : apiKey;
    }

    public static Context getContext() {
        return context;
    }

    public static String apiKey() {
        return apiKey;
    }

    public static boolean isEnabled() {
        return context != null && !apiKey.isEmpty();
    }

    /** The app's own id for its user, sent as the external device id; null when not set. */
    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        SdkConfig.userId = userId;
    }

    public static boolean isScreenRecording() {
        return screenRecording;
    }

    public static void setScreenRecording(boolean screenRecording) {
        SdkConfig.screenRecording = screenRecording;
    }
}
