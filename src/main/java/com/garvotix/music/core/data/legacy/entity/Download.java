/*
 * Holds one download entry with its row id, the type of item, the item id and a bitmask of flags.
 */
package com.garvotix.music.core.data.legacy.entity;

/**
 * Сущность загрузки.
 * type тип загрузки
 */
public class Download {

    public static final int TYPE_TRACK = 1;
    public static final int TYPE_ALBUM = 2;
    public static final int TYPE_PLAYLIST = 3;
    public static final int TYPE_SELECTION = 4;

    public static final int FLAG_COMPLETED = 1;

    public int rowid;
    public int type;
    public int itemid;
    public int flags;

    public Download(int rowid, int type, int itemid, int flags) {
        this.rowid = rowid;
        this.type = type;
        this.itemid = itemid;
        this.flags = flags;
    }

    public boolean isCompleted() {
        // Tests only the FLAG_COMPLETED bit, so flags of 3 still count as completed.
        return (flags & FLAG_COMPLETED) != 0;
    }
}
