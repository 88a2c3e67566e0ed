// Stands in for the UserX SDK's screen-name event (pro.userx, not served by the registry): the app named the
// screen it shows (UserX.addScreenName).
package pro.userx.server.model.request;

import userx.SerializedField;

public class ScreenNameRequest {
    @SerializedField(value = "screenName")
    public String screenName;
    @SerializedField(value = "tick")
    public long tick;

    public ScreenNameRequest(String screenName, long tick) {
        this.screenName = screenName;
        this.tick = tick;
    }
}
