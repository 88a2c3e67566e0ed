// Stands in for the UserX SDK's ViewInfo (pro.userx, not served by the registry): what a click or swipe
// event records about the view it hit.
package pro.userx;

public class ViewInfo {
    private final String className;
    private final String title;
    private final String treePath;
    private final boolean unresponsive;
    private final boolean insideDynamicList;
    private final Bounds bounds;
    private final int index;

    public ViewInfo(String className, String title, String treePath, boolean unresponsive,
                    boolean insideDynamicList, Bounds bounds, int index) {
        this.className = className;
        this.title = title;
        this.treePath = treePath;
        this.unresponsive = unresponsive;
        this.insideDynamicList = insideDynamicList;
        this.bounds = bounds;
        this.index = index;
    }

    public String getClassName() {
        return className;
    }

    public String getTitle() {
        return title;
    }

    public String getTreePath() {
        return treePath;
    }

    public boolean isUnresponsive() {
        return unresponsive;
    }

    public boolean isInsideDynamicList() {
        return insideDynamicList;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public int getIndex() {
        return index;
    }
}
