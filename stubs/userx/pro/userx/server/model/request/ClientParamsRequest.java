// Stands in for the UserX SDK's client parameter event (pro.userx, not served by the registry): a key and
// value the app attached to the session.
package pro.userx.server.model.request;

import userx.SerializedField;

public class ClientParamsRequest {
    @SerializedField(value = "key")
    public String key;
    @SerializedField(value = "value")
    public String value;
    @SerializedField(value = "tick")
    public long tick;

    public ClientParamsRequest(String key, String value, long tick) {
        this.key = key;
        this.value = value;
        this.tick = tick;
    }
}
