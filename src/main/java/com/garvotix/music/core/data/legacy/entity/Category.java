/*
 * Holds one catalogue genre, an id and three names, and lets it move between Android components as
 * a Parcelable or through Java serialization. Equality and the hash use the id alone. Two
 * instances with the same id but different names therefore count as one genre in sets and maps.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** A genre of the catalogue, with its names in Russian, English and Kazakh. */
public class Category implements Parcelable, Serializable, IId {

    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String name_en;
    public String name_kz;

    public Category(int id, String name, String name_en, String name_kz) {
        this.id = id;
        this.name = name;
        this.name_en = name_en;
        this.name_kz = name_kz;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them: the int id, then the
     * three names. Changing one side without the other shifts every later field.
     */
    protected Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        name_en = in.readString();
        name_kz = in.readString();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(name_en);
        dest.writeString(name_kz);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof Category && ((Category) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id is the hash, which keeps it consistent with equals comparing only ids.
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
