/*
 * Describes one swipe gesture: start and end touch points, the ticks at which it began and
 * stopped, and a snapshot of a view. The constructor passes orientation, density and screen name
 * to BaseEventRequest, then copies every attribute out of the given ViewInfo, as
 * SingleClickRequest does, so reads after construction go only to this object's fields. Unlike the
 * click and image requests, it does not assign the inherited tick. Timing is held in tickStart and
 * tickStop instead.
 */
package pro.userx.server.model.request;

import pro.userx.Bounds;
import pro.userx.ViewInfo;

import userx.SerializedField;

public class SwipeRequest extends BaseEventRequest {
    /**
     * Start and end coordinates are stored as given, and direction and distance are left to
     * readers: start (100, 400) and end (100, 150) is a change of -250 in y.
     */
    @SerializedField(value = "startPointX")
    public float startPointX;
    @SerializedField(value = "startPointY")
    public float startPointY;
    @SerializedField(value = "endPointX")
    public float endPointX;
    @SerializedField(value = "endPointY")
    public float endPointY;
    /**
     * tickStart and tickStop are private with accessors, while the points are public. Nothing here
     * checks that tickStop is not earlier than tickStart.
     */
    @SerializedField(value = "tickStart")
    private long tickStart;
    @SerializedField(value = "tickStop")
    private long tickStop;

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
     * viewInfo must not be null, because each of its getters is called without a check and a null
     * argument throws NullPointerException.
     */
    public SwipeRequest(ScreenOrientation screenOrientation, float density, String screen, float startPointX, float startPointY, float endPointX, float endPointY, long tickStart, long tickStop, ViewInfo viewInfo) {
        super(screenOrientation, density, screen);
        this.startPointX = startPointX;
        this.startPointY = startPointY;
        this.endPointX = endPointX;
        this.endPointY = endPointY;
        this.tickStart = tickStart;
        this.tickStop = tickStop;

        this.viewClassName = viewInfo.getClassName();
        this.viewTitle = viewInfo.getTitle();
        this.viewTreePath = viewInfo.getTreePath();
        this.unresponsive = viewInfo.isUnresponsive();
        this.insideDynamicList = viewInfo.isInsideDynamicList();
        this.bounds = viewInfo.getBounds();
        // viewIndex is copied from ViewInfo.getIndex() with no range check.
        this.viewIndex = viewInfo.getIndex();
    }

    public Bounds getBounds() {
        return bounds;
    }

    public float getEndPointX() {
        return endPointX;
    }

    public float getEndPointY() {
        return endPointY;
    }

    public float getStartPointX() {
        return startPointX;
    }

    public float getStartPointY() {
        return startPointY;
    }

    public long getTickStart() {
        return tickStart;
    }

    public long getTickStop() {
        return tickStop;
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
     * Setters replace single values after construction and do not write back to the ViewInfo the
     * request was built from.
     */
    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    public void setEndPointX(float endPointX) {
        this.endPointX = endPointX;
    }

    public void setEndPointY(float endPointY) {
        this.endPointY = endPointY;
    }

    public void setInsideDynamicList(boolean insideDynamicList) {
        this.insideDynamicList = insideDynamicList;
    }

    public void setStartPointX(float startPointX) {
        this.startPointX = startPointX;
    }

    public void setStartPointY(float startPointY) {
        this.startPointY = startPointY;
    }

    public void setTickStart(long tickStart) {
        this.tickStart = tickStart;
    }

    public void setTickStop(long tickStop) {
        this.tickStop = tickStop;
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
