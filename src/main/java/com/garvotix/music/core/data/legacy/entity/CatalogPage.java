/*
 * Holds one page of catalog results: its page number, the total page and item counts, and the
 * albums and tracks on that page.
 */
package com.garvotix.music.core.data.legacy.entity;

import java.util.ArrayList;

public class CatalogPage {
    public int page;
    public int allPages;
    public int allItems;
    public final ArrayList<Album> albums = new ArrayList<>();
    public final ArrayList<Track> tracks = new ArrayList<>();

    public CatalogPage(int page, int allPages, int allItems) {
        this.page = page;
        this.allPages = allPages;
        this.allItems = allItems;
    }
}
