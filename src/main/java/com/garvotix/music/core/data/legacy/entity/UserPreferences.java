/*
 * Holds two lists of integer ids, one for people and one for genres, and passes them between
 * Android components as a Parcelable. writeToParcel writes peopleIds and then genreIds, and the
 * Parcel constructor reads them back in the same order, so the two methods must change together.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserPreferences implements Parcelable {

    public final ArrayList<Integer> peopleIds = new ArrayList<>();
    public final ArrayList<Integer> genreIds = new ArrayList<>();

    public UserPreferences() {

    }

    /**
     * Both lists are read back as serialized ArrayLists in the order they were written; swapping
     * the reads would swap the people ids and the genre ids.
     */
    protected UserPreferences(Parcel in) {
        peopleIds.addAll((ArrayList<Integer>) in.readSerializable());
        genreIds.addAll((ArrayList<Integer>) in.readSerializable());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(peopleIds);
        dest.writeSerializable(genreIds);
    }

    public static final Creator<UserPreferences> CREATOR = new Creator<UserPreferences>() {
        @Override
        public UserPreferences createFromParcel(Parcel in) {
            return new UserPreferences(in);
        }

        @Override
        public UserPreferences[] newArray(int size) {
            return new UserPreferences[size];
        }
    };
}
