/*
 * Holds a playlist's id, owner id, title, track count, duration and visibility, and identifies it
 * by id alone. equals and hashCode look only at id, so two instances with the same id but
 * different titles are the same key in sets and maps. It can be parceled, cloned field by field,
 * and shared through a link built from its id.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvotix.music.core.data.FlavorConstants;

public class Playlist implements Parcelable, IId, IShare {
    @Deprecated
    public static final int FLAG_USER = 1;

    public int id;
    public int userId;
    public String title;
    public int tracks;
    public int duration;
    public boolean isPublic;

    public Playlist(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Read order must mirror writeToParcel: id, title, tracks, duration, userId, isPublic.
     */
    private Playlist(Parcel in) {
        id = in.readInt();
        title = in.readString();
        tracks = in.readInt();
        duration = in.readInt();
        userId = in.readInt();
        // isPublic travels as an int, and only the value 1 reads back as true.
        isPublic = in.readInt() == 1;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof Playlist)) return false;
        // Only ids are compared, matching hashCode below.
        return ((Playlist) o).id == this.id;
    }

    @Override
    public String getShareLink() {
        // For example, id 42 gives the site address followed by "/collections/playlists/42".
        return FlavorConstants.Companion.webSite() + "/collections/playlists/" + id;
    }

    @Override
    public int getShareId() {
        return id;
    }

    @Override
    public String getSharingText() {
        return "";
    }

    @Override
    public int hashCode() {
        // Consistent with equals because it depends on id only; for example, id 8 hashes to 500.
        return 492 + id;
    }

    @Override
    public Playlist clone() {
        Playlist playlist = new Playlist(id, title);
        playlist.tracks = tracks;
        playlist.duration = duration;
        playlist.userId = userId;
        playlist.isPublic = isPublic;
        return playlist;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(tracks);
        dest.writeInt(duration);
        dest.writeInt(userId);
        dest.writeInt(isPublic ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
