// Stands in for the UserX SDK's Times (pro.userx, not served by the registry): a moment by the wall clock and
// by the device's uptime.
package pro.userx.server.model.request;

import android.os.SystemClock;

import userx.SerializedField;

public class Times {
    @SerializedField(value = "time")
    public long time;
    @SerializedField(value = "uptime")
    public long uptime;

    public Times() {
        time = System.currentTimeMillis();
        uptime = SystemClock.elapsedRealtime();
    }
}
