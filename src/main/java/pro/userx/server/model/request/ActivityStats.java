/*
 * Carries four int counters for an activity (screens, clicks, swipes and params), read and written
 * through plain getters and setters.
 */
package pro.userx.server.model.request;

import userx.SerializedField;

public class ActivityStats {
    @SerializedField(value = "screensCount")
    private int screensCount;
    @SerializedField(value = "clicksCount")
    private int clicksCount;
    @SerializedField(value = "swipesCount")
    private int swipesCount;
    @SerializedField(value = "paramsCount")
    private int paramsCount;

    /**
     * All four counters start at zero.
     */
    public ActivityStats() {
    }

    /**
     * Values are stored as passed with no range check, so negative counts are kept unchanged.
     */
    public ActivityStats(int screensCount, int clicksCount, int swipesCount, int paramsCount) {
        this.screensCount = screensCount;
        this.clicksCount = clicksCount;
        this.swipesCount = swipesCount;
        this.paramsCount = paramsCount;
    }

    public int getClicksCount() {
        return clicksCount;
    }

    public int getParamsCount() {
        return paramsCount;
    }

    public int getScreensCount() {
        return screensCount;
    }

    public int getSwipesCount() {
        return swipesCount;
    }

    /**
     * Setters overwrite a count rather than add to it, so a caller counting up must read, add and
     * set: a click count of 3 becomes setClicksCount(4).
     */
    public void setClicksCount(int clicksCount) {
        this.clicksCount = clicksCount;
    }

    public void setParamsCount(int paramsCount) {
        this.paramsCount = paramsCount;
    }

    public void setScreensCount(int screensCount) {
        this.screensCount = screensCount;
    }

    public void setSwipesCount(int swipesCount) {
        this.swipesCount = swipesCount;
    }
}
