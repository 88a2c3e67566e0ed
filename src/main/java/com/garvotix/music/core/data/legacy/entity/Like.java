/*
 * Constants for liked items: flag bits for adding and removing, and numeric item types paired with
 * string names. Pending holds one queued like change. Its flag checks test single bits, so flags
 * of 3 would report both an add and a remove.
 */
package com.garvotix.music.core.data.legacy.entity;

public class Like {

    public static final int FLAG_ADD = 1;
    public static final int FLAG_REMOVED = 2;

    public static final int TYPE_TRACK = 1;
    public static final String TYPE_TRACK_S = "track";

    public static final int TYPE_ALBUM = 2;
    public static final String TYPE_ALBUM_S = "album";

    public static final int TYPE_SELECTION = 3;
    /**
     * Pairs with TYPE_SELECTION, although its name and value differ from the selection type.
     */
    public static final String TYPE_PLAYLIST_S = "collection";

    public static final int TYPE_PEOPLE = 4;
    public static final String TYPE_PEOPLE_S = "people";

    public static class Pending {
        public int type;
        public int id;
        public int itemId;
        public int flags;

        public boolean isAdd(){
            return (flags & FLAG_ADD) != 0;
        }

        public boolean isRemove(){
            return (flags & FLAG_REMOVED) != 0;
        }
    }
}
