// Stands in for the UserX SDK's server answer (pro.userx, not served by the registry): {"status": 0} or
// {"status": "OK"} when the upload was taken.
package pro.userx.server.model.response;

import userx.SerializedField;

public class BaseApiResponse {
    @SerializedField(value = "status")
    public Status status;
    @SerializedField(value = "message")
    public String message;
}
