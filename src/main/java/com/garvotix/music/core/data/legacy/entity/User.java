/*
 * Holds a subscriber's id, guid, phone, token and subscription state: status, type, trial end
 * time, period, allowed changes and prices. setSubscriptionStatus copies a SubStatus into these
 * fields, leaving some unchanged when the source marks them with -1.
 */
package com.garvotix.music.core.data.legacy.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class User implements Serializable {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_STANDARD = 2;
    public static final int TYPE_BUNDLE = 4;

    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_SUSPEND = 2;
    public static final int STATUS_CLOSED = 3;

    private static final long serialVersionUID = 8419001074839554543L;

    public int id;
    public String guid = "";
    public String phone;

    public int subStatus;
    public int subType;
    public long trialEnd;
    public String currentPeriodTime;
    public String[] availableChanges;
    public List<SubPrice> prices;

    public String token;

    public User(int id, String phone) {
        this.id = id;
        this.phone = phone;
    }

    /**
     * Returns false and changes nothing for null. Status, type and trial are skipped when -1. A
     * trial given in seconds becomes an absolute end time in milliseconds: 3600 gives now plus
     * 3,600,000. Period, changes and prices are always overwritten.
     */
    public boolean setSubscriptionStatus(SubStatus subStatus) {
        if (subStatus == null) {
            return false;
        }
        if(subStatus.getStatus() != -1) this.subStatus = subStatus.getStatus();
        if(subStatus.getType() != -1) this.subType = subStatus.getType();
        if(subStatus.getTrial() != -1) this.trialEnd = new Date().getTime() + subStatus.getTrial() * 1000L;
        this.currentPeriodTime = subStatus.getPeriodType();
        this.availableChanges = subStatus.getChangesAvailable();
        // Arrays.asList wraps the array in a fixed-size list, so items cannot be added or removed.
        this.prices = Arrays.asList(subStatus.getPrices());
        return true;
    }
}
