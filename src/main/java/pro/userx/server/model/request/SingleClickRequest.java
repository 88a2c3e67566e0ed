/*
 * Describes one tap on screen: the touch point, the id of a related screenshot, the tick, and a
 * snapshot of the tapped view. The constructor passes orientation, density and screen name up to
 * BaseEventRequest, then copies each view attribute out of the given ViewInfo into its own fields,
 * so reads after construction go only to those fields. Point, screenshot id, view class name and
 * view title are public fields and also have accessors, so either route changes the same value.
 */
package pro.userx.server.model.request;

import pro.userx.Bounds;
import pro.userx.ViewInfo;

import userx.SerializedField;

public class SingleClickRequest extends BaseEventRequest {

    @SerializedField(value = "pointX")
    public float pointX;
    @SerializedField(value = "pointY")
    public float pointY;
    @SerializedField(value = "screenShotUniqueId")
    public String screenShotUniqueId;

    @SerializedField(value = "viewClassName")
    public String viewClassName;
    @SerializedField(value = "viewTitle")
    public String viewTitle;
    @SerializedField(value = "viewTreePath")
    private String viewTreePath;
    @SerializedField(value = "unresponsive")
    private boolean unresponsive;
    @SerializedField(value = "insideDynamicList")
    private boolean insideDynamicList;
    @SerializedField(value = "bounds")
    private Bounds bounds;
    @SerializedField(value = "viewIndex")
    private int viewIndex;

    /**
     * viewInfo must not be null, because its getters are called without a check and a null
     * argument throws NullPointerException.
     */
    public SingleClickRequest(ScreenOrientation screenOrientation, float density, String screen, float pointX, float pointY, String screenShotUniqueId, long tick, ViewInfo viewInfo) {
        super(screenOrientation, density, screen);
        this.pointX = pointX;
        this.pointY = pointY;
        this.screenShotUniqueId = screenShotUniqueId;
        // tick is an inherited field, assigned here after super() returns, so this value replaces
        // any set by the base constructor.
        this.tick = tick;

        this.viewClassName = viewInfo.getClassName();
        this.viewTitle = viewInfo.getTitle();
        this.viewTreePath = viewInfo.getTreePath();
        this.unresponsive = viewInfo.isUnresponsive();
        this.insideDynamicList = viewInfo.isInsideDynamicList();
        this.bounds = viewInfo.getBounds();
        // viewIndex is taken as-is from ViewInfo.getIndex(), with no range check.
        this.viewIndex = viewInfo.getIndex();
    }

    public Bounds getBounds() {
        return bounds;
    }

    public float getPointX() {
        return pointX;
    }

    public float getPointY() {
        return pointY;
    }

    public String getScreenShotUniqueId() {
        return screenShotUniqueId;
    }

    public String getViewClassName() {
        return viewClassName;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public String getViewTitle() {
        return viewTitle;
    }

    public String getViewTreePath() {
        return viewTreePath;
    }

    public boolean isInsideDynamicList() {
        return insideDynamicList;
    }

    public boolean isUnresponsive() {
        return unresponsive;
    }

    /**
     * Setters replace a copied view attribute after construction without touching the ViewInfo the
     * request was built from.
     */
    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    public void setInsideDynamicList(boolean insideDynamicList) {
        this.insideDynamicList = insideDynamicList;
    }

    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    public void setScreenShotUniqueId(String screenShotUniqueId) {
        this.screenShotUniqueId = screenShotUniqueId;
    }

    public void setUnresponsive(boolean unresponsive) {
        this.unresponsive = unresponsive;
    }

    public void setViewClassName(String viewClassName) {
        this.viewClassName = viewClassName;
    }

    public void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }

    public void setViewTitle(String viewTitle) {
        this.viewTitle = viewTitle;
    }

    public void setViewTreePath(String viewTreePath) {
        this.viewTreePath = viewTreePath;
    }
}
