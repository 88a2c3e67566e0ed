/*
 * Groups the user's collection: one playlist id for each kind of item, together with the tracks,
 * albums, selections and people it contains.
 */
package com.garvotix.music.core.data.legacy.entity;

import java.util.ArrayList;

public class MyCollection {

    public int playlistAlbumsId;
    public int playlistTracksId;
    public int playlistCollectionsId;
    public int playlistPeoplesId;

    public final ArrayList<Track> tracks = new ArrayList<>();
    public final ArrayList<Album> albums = new ArrayList<>();
    public final ArrayList<Selection> selections = new ArrayList<>();
    public final ArrayList<People> peoples = new ArrayList<>();
}
