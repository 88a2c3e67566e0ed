/*
 * Holds suggested tracks, albums and people; each list starts empty and is serialized with the
 * object.
 */
package com.garvotix.music.core.data.legacy.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchSuggest implements Serializable {
    public ArrayList<Track> tracks = new ArrayList<>();
    public ArrayList<Album> albums = new ArrayList<>();
    public ArrayList<People> peoples = new ArrayList<>();
}
