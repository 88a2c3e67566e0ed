// Stands in for the UserX SDK's upload request base (pro.userx, not served by the registry): what every
// upload says about the app and the device.
package pro.userx.server.model.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import userx.SerializedField;

public class BaseApiRequest {
    @SerializedField(value = "packageName")
    public String packageName;
    @SerializedField(value = "appVersion")
    public String appVersion;
    @SerializedField(value = "osVersion")
    public String osVersion;
    @SerializedField(value = "deviceModel")
    public String deviceModel;
    @SerializedField(value = "time")
    public long time;

    public BaseApiRequest(Context context) {
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersion = info.versionName;
        } catch (Exception e) {
            appVersion = null;
        }
        osVersion = Build.VERSION.RELEASE;
        deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        time = System.currentTimeMillis();
    }
}
