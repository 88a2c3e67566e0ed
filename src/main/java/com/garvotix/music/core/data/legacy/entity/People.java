/*
 * Holds one performer's details and keeps a weakly referenced cache keyed by id, so code that asks
 * for the same id gets the same object while it is still in use. get returns null when an entry is
 * absent or has been collected. create always replaces the entry, and getORCreate uses get first
 * and then create. Parcel reading mirrors writeToParcel and reuses a cached instance when one
 * exists.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.garvotix.music.core.data.FlavorConstants;

import java.lang.ref.WeakReference;

public class People implements Parcelable, IShare, IId {

    public int id;

    public String name;
    public String cover;
    public String description;
    public String dir;
    public int albumsCount;
    public int trackCount;
    public int[] genres;

    /**
     * Weak references let the garbage collector reclaim performers that are no longer used
     * elsewhere; their entries then return null.
     */
    static SparseArray<WeakReference<People>> cache = new SparseArray<>();

    static public People get(int id) {
        WeakReference<People> w = cache.get(id);
        return w != null ? w.get() : null;
    }

    static public People create(int id) {
        People p = new People(id);
        cache.put(id, new WeakReference<>(p));
        return p;
    }

    static public People getORCreate(int id) {
        People p = get(id);
        return p == null ? create(id) : p;
    }

    People(int id) {
        this.id = id;
    }

    public static final Creator<People> CREATOR = new Creator<People>() {
        @Override
        public People createFromParcel(Parcel in) {
            // Every field is read before the cache check so the parcel position stays correct even
            // when the read values are thrown away.
            int _id = in.readInt();
            String _name = in.readString();
            String _cover = in.readString();
            String _descr = in.readString();
            String _dir = in.readString();
            int _albumsCount = in.readInt();
            int _trackCount = in.readInt();
            int[] _genres = (int[]) in.readSerializable();

            // A cached instance is returned unchanged, and the parcel values are ignored. A new
            // instance built here is not added to the cache.
            People p = People.get(_id);
            if(p == null){
                p = new People(_id);
                p.name = _name;
                p.cover = _cover;
                p.description = _descr;
                p.dir = _dir;
                p.albumsCount = _albumsCount;
                p.trackCount = _trackCount;
                p.genres = _genres;
            }
            return p;
        }

        @Override
        public People[] newArray(int size) {
            return new People[size];
        }
    };

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(description);
        dest.writeString(dir);
        dest.writeInt(albumsCount);
        dest.writeInt(trackCount);
        // The genres array is written as a serializable object and read back by casting it to an
        // int array.
        dest.writeSerializable(genres);
    }

    @Override
    public String getSharingText() {
        return name;
    }

    @Override
    public String getShareLink() {
        return FlavorConstants.Companion.webSite() + "/people/" + dir + "/";
    }

    @Override
    public int getShareId() {
        return id;
    }
}
