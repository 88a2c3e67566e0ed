/*
 * Batches crash reports on top of BaseApiRequest, which is built from an Android Context.
 */
package pro.userx.server.model.request;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import userx.SerializedField;

public class UploadCrashRequest extends BaseApiRequest {
    @SerializedField(value = "crashes")
    public List<SingleCrashRequest> crashes;

    /**
     * The list starts empty and getCrashes returns that same list, so callers can add to it
     * directly.
     */
    public UploadCrashRequest(Context context) {
        super(context);
        this.crashes = new LinkedList<>();
    }

    public List<SingleCrashRequest> getCrashes() {
        return crashes;
    }

    public void setCrashes(List<SingleCrashRequest> crashes) {
        this.crashes = crashes;
    }
}
