/*
 * Provides the text, link and id used to share a Parcelable item.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcelable;

public interface IShare extends Parcelable {
    public String getSharingText();
    public String getShareLink();
    public int getShareId();
}
