// Stands in for the UserX SDK's event base (pro.userx, not served by the registry): where and when in the
// session (tick, ms since its start) an event happened.
package pro.userx.server.model.request;

import userx.SerializedField;

public class BaseEventRequest {
    @SerializedField(value = "screenOrientation")
    public ScreenOrientation screenOrientation;
    @SerializedField(value = "density")
    public float density;
    @SerializedField(value = "screen")
    public String screen;
    @SerializedField(value = "tick")
    public long tick;

    public BaseEventRequest(ScreenOrientation screenOrientation, float density, String screen) {
        this.screenOrientation = screenOrientation;
        this.density = density;
        this.screen = screen;
    }
}
