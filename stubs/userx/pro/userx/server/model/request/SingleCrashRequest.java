// Stands in for the UserX SDK's crash record (pro.userx, not served by the registry): an uncaught exception
// of a session.
package pro.userx.server.model.request;

import android.util.Log;

import userx.SerializedField;

public class SingleCrashRequest {
    @SerializedField(value = "sessionId")
    public String sessionId;
    @SerializedField(value = "tick")
    public long tick;
    @SerializedField(value = "time")
    public long time;
    @SerializedField(value = "threadName")
    public String threadName;
    @SerializedField(value = "message")
    public String message;
    @SerializedField(value = "stackTrace")
    public String stackTrace;

    public SingleCrashRequest(String sessionId, long tick, Thread thread, Throwable error) {
        this.sessionId = sessionId;
        this.tick = tick;
        this.time = System.currentTimeMillis();
        this.threadName = thread == null ? null : thread.getName();
        this.message = String.valueOf(error);
        this.stackTrace = Log.getStackTraceString(error);
    }
}
