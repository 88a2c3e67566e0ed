// Stands in for the UserX SDK's app-start event (pro.userx, not served by the registry).
package pro.userx.server.model.request;

import android.content.Context;

import userx.SerializedField;

public class AppEventRequest extends BaseApiRequest {
    @SerializedField(value = "eventType")
    public String eventType = "APP_START";

    public AppEventRequest(Context context) {
        super(context);
    }
}
