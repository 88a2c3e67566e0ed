// Stands in for the UserX SDK's screen-name holder (pro.userx, not served by the registry): the name of the
// screen last named through UserX.addScreenName, drawn on screenshots.
package userx;

public final class TextResources {
    private static volatile String currentScreenName = "";

    private TextResources() {
    }

    public static String getCurrentScreenName() {
        return currentScreenName;
    }

    public static void setCurrentScreenName(String name) {
        currentScreenName = name == null ? "" : name;
    }
}
