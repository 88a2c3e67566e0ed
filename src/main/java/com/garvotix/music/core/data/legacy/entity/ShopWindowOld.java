/*
 * Holds two album lists for a shop window, banners and news, and moves them between the local
 * database and Parcels. saveToDb stores the albums and records each list's id order under its own
 * key. loadFromDB reads those orders back and fetches the albums by id, so the two methods must
 * use the same keys.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvotix.music.core.data.legacy.db.DB;

import java.util.ArrayList;

public class ShopWindowOld implements Parcelable {

    public final ArrayList<Album> newsBanners = new ArrayList<>();
    public final ArrayList<Album> news = new ArrayList<>();

    public void saveToDb() {
        // Albums are saved before the order keys that refer to their ids.
        final DB db = DB.instance();
        db.addOrUpdateAlbums(news);
        db.addOrUpdateAlbums(newsBanners);
        db.putOrder("sw_news_order", news);
        db.putOrder("sw_bnews_order", newsBanners);
    }

    public boolean hasAllData() {
        // True only when both lists hold at least one album.
        return newsBanners.size() > 0 && news.size() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(newsBanners);
        dest.writeTypedList(news);
    }

    public static ShopWindowOld loadFromDB() {
        ShopWindowOld sw = new ShopWindowOld();
        ArrayList<Integer> newsIds = DB.instance().getOrder("sw_news_order");
        sw.news.addAll(DB.instance().getAlbumsByIds(newsIds));
        ArrayList<Integer> newsBannersIds = DB.instance().getOrder("sw_bnews_order");
        sw.newsBanners.addAll(DB.instance().getAlbumsByIds(newsBannersIds));
        return sw;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShopWindowOld> CREATOR = new Creator<ShopWindowOld>() {
        @Override
        public ShopWindowOld[] newArray(int size) {
            return new ShopWindowOld[size];
        }

        @Override
        public ShopWindowOld createFromParcel(Parcel in) {
            // There is no parcel constructor, so an empty instance is filled in place: banners
            // first, then news, as writeToParcel writes them.
            ShopWindowOld sw = new ShopWindowOld();
            in.readTypedList(sw.newsBanners, Album.CREATOR);
            in.readTypedList(sw.news, Album.CREATOR);
            return sw;
        }
    };
}
