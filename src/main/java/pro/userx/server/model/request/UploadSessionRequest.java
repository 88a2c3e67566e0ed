/*
 * Gathers one batch of session events (images, clicks, activity records, swipes, client params and
 * screen names) together with device identifiers and the library version, on top of
 * BaseApiRequest. The constructor gives each of the six lists its own empty LinkedList, and the
 * getters return those same lists. Callers therefore fill the batch by adding through getClicks()
 * and the like, rather than building lists themselves. Setters swap out a whole list or value.
 */
package pro.userx.server.model.request;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import userx.SerializedField;

public class UploadSessionRequest extends BaseApiRequest {
    @SerializedField(value = "images")
    public List<SingleImageRequest> images;
    @SerializedField(value = "clicks")
    public List<SingleClickRequest> clicks;
    @SerializedField(value = "activities")
    public List<ActivityRequest> activities;
    @SerializedField(value = "swipes")
    public List<SwipeRequest> swipes;
    @SerializedField(value = "clientParams")
    public List<ClientParamsRequest> clientParams;
    @SerializedField(value = "screenNames")
    public List<ScreenNameRequest> screenNames;
    @SerializedField(value = "googleAid")
    public String googleAid;
    @SerializedField(value = "libVersion")
    public String libVersion;
    @SerializedField(value = "externalDeviceId")
    public String externalDeviceId;
    /**
     * Keys are ThirdPartyId values. The map is held by reference, so changes the caller makes to
     * it after construction show up here.
     */
    @SerializedField(value = "thirdPartyIds")
    public Map<ThirdPartyId, String> thirdPartyIds;

    public UploadSessionRequest(Context context, String googleAid, String libVersion, String externalDeviceId,
                                Map<ThirdPartyId, String> thirdPartyIds) {
        super(context);
        this.images = new LinkedList<>();
        this.clicks = new LinkedList<>();
        this.activities = new LinkedList<>();
        this.swipes = new LinkedList<>();
        this.clientParams = new LinkedList<>();
        // Each list starts empty, never null, so a batch with no events of a kind still holds an
        // empty list.
        this.screenNames = new LinkedList<>();

        // The scalar ids and the map are stored exactly as passed, null included, with no check.
        this.googleAid = googleAid;
        this.libVersion = libVersion;
        this.externalDeviceId = externalDeviceId;
        this.thirdPartyIds = thirdPartyIds;
    }

    public List<ActivityRequest> getActivities() {
        return activities;
    }

    public List<SingleClickRequest> getClicks() {
        return clicks;
    }

    public List<ClientParamsRequest> getClientParams() {
        return clientParams;
    }

    public String getExternalDeviceId() {
        return externalDeviceId;
    }

    public String getGoogleAid() {
        return googleAid;
    }

    public List<SingleImageRequest> getImages() {
        return images;
    }

    public String getLibVersion() {
        return libVersion;
    }

    public List<ScreenNameRequest> getScreenNames() {
        return screenNames;
    }

    public List<SwipeRequest> getSwipes() {
        return swipes;
    }

    public Map<ThirdPartyId, String> getThirdPartyIds() {
        return thirdPartyIds;
    }

    public void setActivities(List<ActivityRequest> activities) {
        this.activities = activities;
    }

    public void setClicks(List<SingleClickRequest> clicks) {
        this.clicks = clicks;
    }

    public void setClientParams(List<ClientParamsRequest> clientParams) {
        this.clientParams = clientParams;
    }

    public void setExternalDeviceId(String externalDeviceId) {
        this.externalDeviceId = externalDeviceId;
    }

    public void setGoogleAid(String googleAid) {
        this.googleAid = googleAid;
    }

    /**
     * Passing null to a list setter makes the matching getter return null, so code that adds
     * through that getter would then throw NullPointerException.
     */
    public void setImages(List<SingleImageRequest> images) {
        this.images = images;
    }

    public void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    public void setScreenNames(List<ScreenNameRequest> screenNames) {
        this.screenNames = screenNames;
    }

    public void setSwipes(List<SwipeRequest> swipes) {
        this.swipes = swipes;
    }

    public void setThirdPartyIds(Map<ThirdPartyId, String> thirdPartyIds) {
        this.thirdPartyIds = thirdPartyIds;
    }
}
