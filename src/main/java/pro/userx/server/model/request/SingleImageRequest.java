/*
 * Describes one screenshot, identified by uniqueId, with a declared size and a base64 payload that
 * the constructor leaves null until setBase64 supplies it. Identity for equals and hashCode rests
 * on uniqueId alone.
 */
package pro.userx.server.model.request;

import userx.SerializedField;

public class SingleImageRequest extends BaseEventRequest {
    @SerializedField(value = "base64")
    public String base64;
    @SerializedField(value = "uniqueId")
    public String uniqueId;
    @SerializedField(value = "size")
    public long size;

    public SingleImageRequest(ScreenOrientation screenOrientation, float density, String screen, String uniqueId, long tick, long size) {
        super(screenOrientation, density, screen);
        this.uniqueId = uniqueId;
        this.tick = tick;
        this.size = size;
    }

    /**
     * Equality ignores base64 and size, so two requests with the same uniqueId are equal and a
     * HashSet keeps only the first. uniqueId must be non-null, since both this and hashCode call
     * into it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SingleImageRequest that = (SingleImageRequest) o;

        return uniqueId.equals(that.uniqueId);
    }

    /**
     * Counts characters of the base64 text, not decoded bytes: a 4-character string gives 4 and a
     * null payload gives 0.
     */
    public int getApproximateSize() {
        String base64 = this.base64;
        return base64 == null ? 0 : base64.length();
    }

    public String getBase64() {
        return base64;
    }

    public long getSize() {
        return size;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
