/*
 * Extends Album with its tracks and categories. The parcel carries the Album fields first, then
 * the categories as a typed list and then the tracks as one serialized list. On reading, each
 * track's album field is pointed back at the new AlbumFull.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumFull extends Album implements Serializable, Parcelable {
    private static final long serialVersionUID = 4498064837891612539L;

    /**
     * This CREATOR is typed for Album but builds an AlbumFull, so code reading through
     * AlbumFull.CREATOR gets the fuller object.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new AlbumFull(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public final ArrayList<Track> tracks = new ArrayList<>();
    public ArrayList<Category> categories = new ArrayList<>();

    /**
     * Copies the basic album fields and performers; tracks and categories start empty.
     */
    public AlbumFull(Album album) {
        super(album.id, album.name, album.cover);
        dir = album.dir;
        extraCover = album.extraCover;
        state = album.state;
        peoples.addAll(album.peoples);
    }

    @Override
    public String toString() {
        return "Album { id = " + id + ", name = " + name + " }";
    }

    private AlbumFull(Parcel in) {
        super(in);
        // Must be read after super(in) has consumed the Album fields and before the tracks,
        // matching writeToParcel.
        in.readTypedList(categories, Category.CREATOR);
        List<Track> trackList = (List<Track>) in.readSerializable();
        for (Track t : trackList) {
            // Each deserialized track gets its album reference pointed back at this object.
            t.album = this;
            tracks.add(t);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(categories);
        dest.writeSerializable(tracks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
