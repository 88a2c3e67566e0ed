/*
 * Carries a list of performers together with the genre ids they were selected by, and lets both
 * pass through a Parcel. The performers are written as a typed list and the genre ids as one
 * serialized list, and they are read back in that same order.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PeopleByGenres implements Parcelable {

    public final ArrayList<People> peoples = new ArrayList<>();
    public final ArrayList<Integer> genreIds = new ArrayList<>();

    public static final Creator<PeopleByGenres> CREATOR = new Creator<PeopleByGenres>() {
        @Override
        public PeopleByGenres createFromParcel(Parcel in) {
            return new PeopleByGenres(in);
        }

        @Override
        public PeopleByGenres[] newArray(int size) {
            return new PeopleByGenres[size];
        }
    };

    public PeopleByGenres() {
    }

    protected PeopleByGenres(Parcel in) {
        // Goes through People.CREATOR, so a performer still in the cache comes back as that cached
        // instance.
        peoples.addAll(in.createTypedArrayList(People.CREATOR));
        // Must follow the performers read because writeToParcel writes the genre ids second.
        genreIds.addAll((ArrayList<Integer>) in.readSerializable());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(peoples);
        dest.writeSerializable(genreIds);
    }
}
