// Stands in for the UserX SDK's logger (pro.userx, not served by the registry): writes to the Android log
// under the tag "UserX".
package userx;

import android.util.Log;

public final class Logger {
    private static final String TAG = "UserX";

    private Logger() {
    }

    public static void log(String where, String message) {
        Log.d(TAG, where + ": " + message);
    }

    public static void logError(String where, Throwable error) {
        Log.e(TAG, where, error);
    }

    public static void debug(String where, String message) {
        Log.d(TAG, where + ": " + message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String where, String message) {
        Log.i(TAG, where + ": " + message);
    }

    public static void warn(String where, String message) {
        Log.w(TAG, where + ": " + message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String where, Throwable error) {
        Log.e(TAG, where, error);
    }
}
