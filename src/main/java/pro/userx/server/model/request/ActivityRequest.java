/*
 * Holds one activity record: a generated unique id, a set of counters, start and end Times, and a
 * manual screen recording flag, each tagged with a SerializedField key. generate() is the usual
 * way to create one. Later, refreshEndTimes() swaps in a new end Times while the id, stats and
 * start Times stay as they were.
 */
package pro.userx.server.model.request;

import userx.ActivityUtils;
import userx.SerializedField;

public class ActivityRequest {
    @SerializedField(value = "manualScreenRecording")
    private boolean manualScreenRecording;

    @SerializedField(value = "uniqueId")
    private String uniqueId;
    @SerializedField(value = "stats")
    private ActivityStats stats;
    @SerializedField(value = "startTimes")
    private Times startTimes;
    @SerializedField(value = "endTimes")
    private Times endTimes;

    /**
     * Leaves every field at its default, with null references and a false flag.
     */
    private ActivityRequest() {
    }

    /**
     * Does not touch manualScreenRecording, so it stays false until setManualScreenRecording is
     * called.
     */
    public ActivityRequest(String uniqueId, ActivityStats stats, Times startTimes, Times endTimes) {
        this.uniqueId = uniqueId;
        this.stats = stats;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
    }

    /**
     * Each call gets a fresh id from ActivityUtils and its own new stats and Times objects, so two
     * generated requests share no state.
     */
    public static ActivityRequest generate() {
        return new ActivityRequest(ActivityUtils.generateUniqueId(), new ActivityStats(), new Times(), new Times());
    }

    public Times getEndTimes() {
        return endTimes;
    }

    public Times getStartTimes() {
        return startTimes;
    }

    public ActivityStats getStats() {
        return stats;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean isManualScreenRecording() {
        return manualScreenRecording;
    }

    public void refreshEndTimes() {
        this.endTimes = new Times();
    }

    public void setEndTimes(Times endTimes) {
        this.endTimes = endTimes;
    }

    public void setManualScreenRecording(boolean manualScreenRecording) {
        this.manualScreenRecording = manualScreenRecording;
    }

    public void setStartTimes(Times startTimes) {
        this.startTimes = startTimes;
    }

    public void setStats(ActivityStats stats) {
        this.stats = stats;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
