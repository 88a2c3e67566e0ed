// Stands in for the UserX SDK's app-icon upload (pro.userx, not served by the registry).
package pro.userx.server.model.request;

import android.content.Context;

import userx.SerializedField;

public class UploadAppIconRequest extends BaseApiRequest {
    /** The icon as base64 PNG. */
    @SerializedField(value = "icon")
    public String icon;

    public UploadAppIconRequest(Context context, String icon) {
        super(context);
        this.icon = icon;
    }
}
