// Stands in for the UserX SDK's answer status (pro.userx, not served by the registry).
package pro.userx.server.model.response;

public enum Status {
    OK(0),
    ERROR(1);

    private final int value;

    Status(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Status fromValue(int value) {
        for (Status status : values()) {
            if (status.value == value) return status;
        }
        return ERROR;
    }
}
