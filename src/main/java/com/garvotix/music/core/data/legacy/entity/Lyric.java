/*
 * Holds the lyrics text for the item with the given id.
 */
package com.garvotix.music.core.data.legacy.entity;

public class Lyric {

    public int id;
    public String lyrics;

    public Lyric(int id, String lyrics) {
        this.id = id;
        this.lyrics = lyrics;
    }
}
