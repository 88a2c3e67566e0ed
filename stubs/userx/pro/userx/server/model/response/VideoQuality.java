// Stands in for the UserX SDK's screenshot quality (pro.userx, not served by the registry): the value is how
// many times smaller than the screen a screenshot is taken (it is never made narrower than 250 px).
package pro.userx.server.model.response;

public enum VideoQuality {
    LOW(4f),
    MEDIUM(3f),
    HIGH(2f);

    private final float value;

    VideoQuality(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
