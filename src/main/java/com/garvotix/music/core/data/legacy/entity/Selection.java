/*
 * Describes a collection with default, "kz" and "en" title and subtitle variants, counts, covers
 * and nested albums, tracks, categories, people and selections. getTitle and getDescription pick a
 * variant from the current app language, and getCountAndDuration builds display text from Android
 * string resources. It parcels every field, including the nested lists, and is equal to another
 * Selection by id only.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvotix.music.R;
import com.garvotix.music.core.data.FlavorConstants;
import com.garvotix.music.core.data.legacy.Utils;
import com.garvotix.music.core.util.Locale;

import java.util.ArrayList;

import org.koin.java.standalone.KoinJavaComponent;

public class Selection implements IId, Parcelable, IShare {
    public int id;
    public int tracksCount;
    public int tracksDuration;

    public String title;
    public String subtitle;

    public String kz_title;
    public String kz_subtitle;
    public String en_title;
    public String en_subtitle;

    public final ArrayList<Album> albums = new ArrayList<>();
    public final ArrayList<Track> tracks = new ArrayList<>();
    public final ArrayList<Category> categories = new ArrayList<>();
    public final ArrayList<People> peoples = new ArrayList<>();
    public final ArrayList<Selection> selections = new ArrayList<>();
    public String cover;
    public String extraCover;
    public String extraLargeCover;

    public String sysName;
    public String dir;
    public String slug;
    /**
     * Resolved from Koin whenever an instance is created, including when unparceling, so Koin must
     * be started before any Selection exists. The context itself is not parceled.
     */
    private Context context = KoinJavaComponent.get(Context.class);

    public Selection() {
    }

    /**
     * Reads three ints, then twelve strings, then five typed lists, in exactly the order
     * writeToParcel writes them.
     */
    protected Selection(Parcel in) {
        id = in.readInt();
        tracksCount = in.readInt();
        tracksDuration = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        kz_title = in.readString();
        kz_subtitle = in.readString();
        en_title = in.readString();
        en_subtitle = in.readString();
        cover = in.readString();
        extraCover = in.readString();
        extraLargeCover = in.readString();
        sysName = in.readString();
        dir = in.readString();
        slug = in.readString();
        albums.addAll(in.createTypedArrayList(Album.CREATOR));
        tracks.addAll(in.createTypedArrayList(Track.CREATOR));
        categories.addAll(in.createTypedArrayList(Category.CREATOR));
        peoples.addAll(in.createTypedArrayList(People.CREATOR));
        selections.addAll(in.createTypedArrayList(Selection.CREATOR));
    }

    @Override
    public int getId() {
        return id;
    }

    public String getTitle() {
        return getLocalizeTitle(Locale.INSTANCE.getCurrent());
    }

    public String getDescription() {
        return getLocalizeDescription(Locale.INSTANCE.getCurrent());
    }

    /**
     * English uses en_title when it is non-empty. Kazakh, Tajik, Uzbek and Ukrainian share
     * kz_title when it is non-empty. Every other language, or an empty variant, falls back to
     * title.
     */
    private String getLocalizeTitle(Locale.Language target) {
        if (target == Locale.Language.ENGLISH && en_title != null && en_title.length() > 0) {
            return en_title;
        } else if ((target == Locale.Language.KAZAKH || target == Locale.Language.TAJIK || target== Locale.Language.UZBEK || target == Locale.Language.UKRAINIAN) && kz_title != null && kz_title.length() > 0) {
            return kz_title;
        } else {
            return title;
        }
    }

    /**
     * Applies the same language rule as getLocalizeTitle, but to the subtitle fields.
     */
    private String getLocalizeDescription(Locale.Language target) {
        if (target == Locale.Language.ENGLISH && en_subtitle != null && en_subtitle.length() > 0) {
            return en_subtitle;
        } else if ((target == Locale.Language.KAZAKH || target == Locale.Language.TAJIK || target == Locale.Language.UZBEK || target == Locale.Language.UKRAINIAN) && kz_subtitle != null && kz_subtitle.length() > 0) {
            return kz_subtitle;
        } else {
            return subtitle;
        }
    }

    /**
     * Utils.skl receives the count, the language code and three plural forms, and its result is
     * used as the count text. A zero count returns only that text. Otherwise the seconds are split
     * into minutes and seconds: 3725 gives 62 and 5 for playlist_duration, and minutes are never
     * rolled into hours.
     */
    public String getCountAndDuration() {
        final String form1 = context.getString(R.string.tracks_1);
        final String form2 = context.getString(R.string.tracks_2);
        final String form0 = context.getString(R.string.tracks_0);
        final String count = Utils.skl(tracksCount, Locale.INSTANCE.getCurrentCode(), form1, form2, form0, true);
        if (tracksCount == 0) return count;
        final int durationMin = tracksDuration / 60;
        final int durationSec = tracksDuration % 60;
        final String duration = String.format(context.getString(R.string.playlist_duration), durationMin, durationSec);
        return count + ", " + duration;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getSharingText() {
        return getTitle();
    }

    @Override
    public String getShareLink() {
        // The link is built from sysName rather than id.
        return FlavorConstants.Companion.webSite() + "/collection/" + sysName + "/";
    }

    @Override
    public int getShareId() {
        return id;
    }

    public static final Creator<Selection> CREATOR = new Creator<Selection>() {
        @Override
        public Selection createFromParcel(Parcel in) {
            return new Selection(in);
        }

        @Override
        public Selection[] newArray(int size) {
            return new Selection[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares getClass, so instances of different classes are never equal even when their ids
        // match.
        if (o == null || getClass() != o.getClass()) return false;
        Selection selection = (Selection) o;
        return id == selection.id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(tracksCount);
        dest.writeInt(tracksDuration);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(kz_title);
        dest.writeString(kz_subtitle);
        dest.writeString(en_title);
        dest.writeString(en_subtitle);
        dest.writeString(cover);
        dest.writeString(extraCover);
        dest.writeString(extraLargeCover);
        dest.writeString(sysName);
        dest.writeString(dir);
        dest.writeString(slug);
        dest.writeTypedList(albums);
        dest.writeTypedList(tracks);
        dest.writeTypedList(categories);
        dest.writeTypedList(peoples);
        dest.writeTypedList(selections);
    }
}
