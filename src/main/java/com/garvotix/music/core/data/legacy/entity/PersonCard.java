/*
 * Bundles one People with the albums, tracks, categories and selections tied to it, and moves the
 * whole bundle across Android Parcel boundaries. The parcel constructor reads in exactly the order
 * writeToParcel writes: people first, then the four typed lists.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PersonCard implements Parcelable {
    public People people;
    public final ArrayList<Album> albums = new ArrayList<>();
    public final ArrayList<Track> tracks = new ArrayList<>();
    public final ArrayList<Category> categories = new ArrayList<>();
    public final ArrayList<Selection> collections = new ArrayList<>();

    /**
     * Each list must be read with the CREATOR of the type written at that position. Swapping two
     * lines here or in writeToParcel would decode one type's bytes as another.
     */
    protected PersonCard(Parcel in) {
        people = in.readParcelable(People.class.getClassLoader());
        albums.addAll(in.createTypedArrayList(Album.CREATOR));
        tracks.addAll(in.createTypedArrayList(Track.CREATOR));
        categories.addAll(in.createTypedArrayList(Category.CREATOR));
        collections.addAll(in.createTypedArrayList(Selection.CREATOR));
    }

    /**
     * Only people is set; the four lists start empty and are filled by callers.
     */
    public PersonCard(People People) {
        this.people = People;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(people, flags);
        dest.writeTypedList(albums);
        dest.writeTypedList(tracks);
        dest.writeTypedList(categories);
        dest.writeTypedList(collections);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PersonCard> CREATOR = new Creator<PersonCard>() {
        @Override
        public PersonCard createFromParcel(Parcel in) {
            return new PersonCard(in);
        }

        @Override
        public PersonCard[] newArray(int size) {
            return new PersonCard[size];
        }
    };
}
