/*
 * Holds one album's id, name, covers, directory, state and performers, and lets it be passed on as
 * a Parcel, serialized, cloned and shared. Parcel reading mirrors writeToParcel field by field.
 * The parcel carries performer ids only as the peopleIds string, and the Parcel constructor parses
 * that string and loads the matching People from DB. Equality and hashing depend only on the id.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garvotix.music.core.data.FlavorConstants;
import com.garvotix.music.core.data.legacy.db.DB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Album implements Serializable, Parcelable, Cloneable, IShare, IId {

    private static final long serialVersionUID = -2499705520741345093L;

    public int id;
    public String name;
    public String cover;
    public final ArrayList<People> peoples = new ArrayList<>();
    public List<Integer> trackIds;
    public String extraCover;
    public String dir;
    public boolean state;
    public String peopleIds;
    /**
     * Caches hashCode; 0 means not yet computed.
     */
    int hash = 0;

    public Album(int id, String name, String cover) {
        this.id = id;
        this.name = name;
        this.cover = cover;
    }

    protected Album(Parcel in) {
        // The reads must follow the order used by writeToParcel: id, name, cover, extraCover,
        // state, dir and then peopleIds.
        this(in.readInt(), in.readString(), in.readString());
        extraCover = in.readString();
        state = in.readInt() == 1;
        dir = in.readString();
        peopleIds = in.readString();
        if(peopleIds != null){
            // Performers are not written to the parcel, so they are rebuilt from their ids through
            // the database instead.
            List<People> p = DB.instance().getPeoplesByIds(getPeopleIdsArray(peopleIds));
            if(p != null) peoples.addAll(p);
        }
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    @Override
    public int getId() {
        return id;
    }

    public String getPeoplesAsString() {
        ArrayList<String> names = new ArrayList<String>();
        for (People p : peoples) names.add(p.name);
        return TextUtils.join(", ", names);
    }

    public List<String> getCovers() {
        List<String> covers = new ArrayList<String>();
        if(cover != null) covers.add(cover);
        if(extraCover != null) covers.add(extraCover);
        return covers;
    }

    @Override
    public String toString() {
        return "Album { id = " + id + ", name = " + name + " }";
    }

    @Override
    public Album clone() {
        // The clone gets its own peoples list holding the same People objects, but it shares the
        // trackIds list with this album.
        Album album = new Album(id, name, cover);
        album.extraCover = extraCover;
        album.peoples.addAll(peoples);
        album.dir = dir;
        album.state = state;
        album.trackIds = trackIds;
        album.peopleIds = peopleIds;
        return album;
    }


    @Override
    public int hashCode() {
        if (hash == 0) {
            // For example, id 2 gives 269. Since 96 times any int is even and 77 is odd, the
            // result is never 0, so it is computed only once.
            hash = id * 96 + 77;
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // Two objects count as equal when their hash codes match, which for two albums means their
        // ids match.
        return obj.hashCode() == hashCode();
    }


    @Override
    public String getSharingText() {
        return name;
    }

    @Override
    public String getShareLink() {
        // Builds the link from the site address and dir, for example site/detail/dir/.
        return FlavorConstants.Companion.webSite() + "/detail/" + dir + "/";
    }

    @Override
    public int getShareId() {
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
        dest.writeString(extraCover);
        // The boolean is written as 1 or 0 and read back by comparing with 1.
        dest.writeInt(state ? 1 : 0);
        dest.writeString(dir);
        dest.writeString(peopleIds);
    }

    private List<Integer> getPeopleIdsArray(String peopleIdsStr){
        List<Integer> result = new ArrayList<>();
        // Strips brackets and whitespace before splitting; for example, "[3, 5, x]" becomes
        // "3,5,x", which gives [3, 5] because parts that are not numbers are skipped.
        String[] idsStringArray = peopleIdsStr.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "").split(",");
        for (int i = 0; i < idsStringArray.length; i++) {
            try{
                int id = Integer.parseInt(idsStringArray[i]);
                result.add(id);
            }catch (NumberFormatException ignored){

            }
        }
        return result;
    }
}
